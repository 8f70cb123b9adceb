/*
 * Keeps a tree of URI segments that records which Messengers observe which URI: the first level
 * below the root is the authority, and each deeper level is one path segment. addObserver walks or
 * creates nodes down to the URI's last segment and stores an ObserverBinding there.
 * collectObservers walks the same path and gathers the Messengers to notify, and removeObserver
 * drops a Messenger and prunes children left empty. Each binding links to its Messenger's binder
 * death and removes itself under the lock passed in at registration.
 */
package com.gardatia.emm.framework.flux;

import android.net.Uri;
import android.os.IBinder;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;

class ObserverNode {
    private static final String TAG = "UObserverNode";

    final String segment;
    ArrayList<ObserverNode> children = new ArrayList<ObserverNode>();
    ArrayList<ObserverBinding> observers = new ArrayList<ObserverBinding>();

    ObserverNode(String segment) {
        this.segment = segment;
    }

    /**
     * Non-static so that binderDied can call removeObserver on the node holding the binding,
     * searching that node and its subtree.
     */
    class ObserverBinding implements IBinder.DeathRecipient {
        final boolean recursive;
        public final Messenger messenger;
        private final Uri uri;
        private final Object lock;

        ObserverBinding(Uri uri, Messenger messenger, boolean notifyForDescendants, Object lock) {
            this.lock = lock;
            this.messenger = messenger;
            this.recursive = notifyForDescendants;
            this.uri = uri;
            try {
                messenger.getBinder().linkToDeath(this, 0);
            } catch (RemoteException e) {
                binderDied();
            }
        }

        @Override
        public void binderDied() {
            synchronized (lock) {
                removeObserver(messenger);
            }
        }
    }

    private String getSegment(Uri uri, int index) {
        if (uri != null) {
            if (index == 0) {
                return uri.getAuthority();
            } else {
                return uri.getPathSegments().get(index - 1);
            }
        }
        return null;
    }

    private int segmentCount(Uri uri) {
        if (uri != null) {
            return 1 + uri.getPathSegments().size();
        } else {
            return 0;
        }
    }

    void addObserver(Uri uri, Messenger msgr, boolean notifyForDescendants, Object lock) {
        addObserverAt(uri, 0, msgr, notifyForDescendants, lock);
    }

    private void addObserverAt(Uri uri, int index, Messenger msgr, boolean notifyForDescendants, Object lock) {
        final int cnt = segmentCount(uri);
        if (index == cnt) {
            observers.add(new ObserverBinding(uri, msgr, notifyForDescendants, lock));
            return;
        }

        final String srcSeg = getSegment(uri, index);
        if (srcSeg == null) {
            // Thrown when the URI has no authority, since no segment can key the child node.
            throw new IllegalArgumentException("Invalid Uri");
        } else {
            int i = 0;
            int N = children.size();
            while (i < N) {
                final ObserverNode node = children.get(i);
                if (node.segment.equals(srcSeg)) {
                    node.addObserverAt(uri, index + 1, msgr, notifyForDescendants, lock);
                    return;
                }
                i++;
            }

            /* ah, no child created yet */
            ObserverNode child = new ObserverNode(srcSeg);
            children.add(child);
            child.addObserverAt(uri, index + 1, msgr, notifyForDescendants, lock);
        }

    }

    /**
     * Works depth-first: a child whose subtree ends up empty is removed, and i and NC step back so
     * that no child is skipped. At this node only the first binding with the same binder, compared
     * by identity, is removed. Returns true when the node has no children and no bindings left, so
     * the parent can drop it.
     */
    boolean removeObserver(Messenger msgr) {
        int i = 0;
        int NC = children.size();
        while (i < NC) {
            if (children.get(i).removeObserver(msgr)) {
                children.remove(i);
                i--;
                NC--;
            }
            i++;
        }
        IBinder msgrBinder = msgr.getBinder();
        final ArrayList<ObserverBinding> observers = this.observers;
        int i1 = 0;
        final int NO = observers.size();
        while (i1 < NO) {
            final ObserverBinding ob = observers.get(i1);
            if (ob.messenger.getBinder() == msgrBinder) {
                observers.remove(i1);
                msgrBinder.unlinkToDeath(ob, 0);
                break;
            }
            i1++;
        }
        return NC == 0 && observers.size() == 0;
    }

    /**
     * segment is 0 when this node is the notified URI itself, 1 when it is an ancestor of it, and
     * -1 when it lies below it; a node below adds nothing.
     */
    private void collectMatching(int segment, Messenger messenger, boolean self, ArrayList<NodeObserver> cache) {

        final ArrayList<ObserverBinding> observers = this.observers;
        int i = 0;
        final int N = observers.size();
        IBinder sourceBinder = messenger == null ? null : messenger.getBinder();
        while (i < N) {
            final ObserverBinding ob = observers.get(i);
            final boolean isSelf = ob.messenger.getBinder() == sourceBinder;
            // The sender's own binding is skipped unless self is true; when it is kept, it is
            // flagged isSelf for the receiver.
            if (isSelf && !self) {
                i++;
                continue;
            }
            // Observers above the notified uri hear it only when they asked for descendants.
            if (segment == 0 || ob.recursive && segment > 0) {
                cache.add(new NodeObserver(this, ob.messenger, isSelf));
            }
            i++;
        }
    }

    void collectObservers(Uri uri, int index, Messenger messenger, boolean self,
                          ArrayList<NodeObserver> cache) {

        int cnt = segmentCount(uri);

        final String segment;
        if (index >= cnt) {
            collectMatching(index == cnt ? 0 : -1, messenger, self, cache);
            segment = null;
        } else if (index < cnt) {
            segment = getSegment(uri, index);
            collectMatching(1, messenger, self, cache);
        } else {
            segment = null;
        }

        int i = 0;
        final int N = children.size();
        while (i < N) {
            final ObserverNode node = children.get(i);
            final String nodeSegment2 = node.segment;
            if (segment == null || nodeSegment2.equals(segment)) {
                node.collectObservers(uri, index + 1, messenger, self, cache);
                // Sibling segments are unique, so the first match ends the search along the URI
                // path.
                if (segment != null) {
                    return;
                }
            }
            i++;
        }
    }

    static final class NodeObserver {
        final ObserverNode node;
        final Messenger messenger;
        final boolean self;

        NodeObserver(ObserverNode node, Messenger o, boolean self) {
            this.node = node;
            this.messenger = o;
            this.self = self;
        }
    }
}
