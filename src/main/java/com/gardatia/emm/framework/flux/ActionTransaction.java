/*
 * Collects store additions and removals in call order and applies them later, as one batch, on the
 * StoreManager. add and remove append nodes to a linked list and bind each store to this
 * transaction's manager right away. commit posts the transaction to the manager once. When the
 * manager runs it, run splits the queued nodes into additions and deletions, each kept in queue
 * order, and hands both lists to updateStores.
 */
package com.gardatia.emm.framework.flux;

import com.velnetec.platform.log.ZLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 处理Store的变化
 */
public class ActionTransaction implements Runnable {
    private static final String TAG = "flux";
    static final int OP_NONE = 0;
    private static final int OP_ADD = 1;
    private static final int OP_REMOVE = 3;
    private final StoreManager store;
    private boolean committed;
    private Node head;
    private Node tail;
    private int size;

    ActionTransaction(StoreManager store) {
        this.store = store;
    }

    /**
     * Committing an empty transaction does nothing and does not mark it committed, so stores can
     * still be added and committed later; a second non-empty commit throws.
     */
    public void commit() {
        if (isEmpty()) {
            return;
        }
        if (committed) {
            throw new IllegalStateException("commit already");
        }
        committed = true;
        store.post(this);
    }

    public ActionTransaction add(FluxStore store) {
        enqueue(store, OP_ADD);
        return this;
    }

    public ActionTransaction remove(FluxStore store) {
        enqueue(store, OP_REMOVE);
        return this;
    }

    /**
     * Either list stays null when no operation of that kind was queued, so updateStores may
     * receive null for additions, deletions or both.
     */
    @Override
    public void run() {
        Node node = head;
        List<FluxStore> additions = null;
        List<FluxStore> deletions = null;
        while (node != null) {
            switch (node.op) {
                case OP_ADD:
                    if (additions == null) {
                        additions = new ArrayList<>();
                    }
                    additions.add(node.action);
                    break;
                case OP_REMOVE:
                    if (deletions == null) {
                        deletions = new ArrayList<>();
                    }
                    deletions.add(node.action);
                    break;
                default:
                    throw new IllegalStateException("unknow op:" + node);
            }
            node = node.next;
        }
        ZLog.c(TAG, "run:" + additions + deletions);
        store.updateStores(additions, deletions);
    }

    private void enqueue(FluxStore s, int op) {
        // The store is bound to the manager when it is queued, before commit or run.
        s.storeManager = store;
        Node node = new Node();
        node.op = op;
        node.action = s;
        appendNode(node);
    }

    private void appendNode(Node node) {
        if (head == null) {
            tail = node;
            head = node;
        } else {
            node.prev = tail;
            tail.next = node;
            tail = node;
        }
        // size is only used by isEmpty.
        ++size;
    }

    static final class Node {
        Node next;
        Node prev;
        int op;
        FluxStore action;
    }

    public boolean isEmpty() {
        return size == 0;
    }
}
