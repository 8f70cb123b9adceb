/*
 * Reorders, in place, the list of stores that will receive a dispatched action, so that each store
 * runs in the order its declared dependencies ask for. Ordinary actions are sorted as one flat
 * list through a small graph of store classes. Lifecycle actions are first grouped by
 * StoreManager, with ancestor stores added so the manager chain can be walked from the root. Each
 * group is sorted on its own, the groups are stitched together from the root manager downward, and
 * the stores added only for that walk are then removed again.
 */
package com.gardatia.emm.framework.flux;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * sorts a list of stores by their dependencies so
 * changes are applied in the correct order using a simple Topological ordering algorithm
 */
class ActionSorter {
    private static final String TAG = "flux";

    /**
     * Lifecycle actions need the grouped path because they cross manager boundaries; every other
     * action only needs a flat sort of the given list.
     */
    static void dispatch(Flux flux, List<FluxStore> actions, Store store) {
        if (isLifecycle(store)) {
            dispatchGrouped(flux, actions, store);
        } else {
            dispatchSerial(flux, actions, store);
        }
    }

    /**
     * The caller's list is rewritten in place: after this call, actions holds only stores that
     * were in it and that were collected from the chain starting at flux.storeManager.
     */
    private static void dispatchGrouped(Flux flux, List<FluxStore> actions, Store store) {
        Set<FluxStore> stores = new HashSet<>(actions);
        // 把每个store的所有上层store也加入集合
        for (FluxStore s : actions) {
            // Ancestors are added even when they are not targets, so that collectChain can step
            // from a parent's group into its childStoreManager's group and reach the nested
            // targets.
            FluxStore ps = s.parentStore;
            while (ps != null) {
                stores.add(ps);
                ps = ps.parentStore;
            }
        }
        // 按照上下文进行分组
        Map<StoreManager, List<FluxStore>> sorted = new HashMap<>();
        // Because stores is a set, each store lands in exactly one group, keyed by its own
        // manager.
        for (FluxStore s : stores) {
            StoreManager storeManager = s.getStoreManager();
            List<FluxStore> sames = sorted.get(storeManager);
            if (sames == null) {
                sames = new ArrayList<>();
                sorted.put(s.getStoreManager(), sames);
            }
            sames.add(s);
        }
        // 对每组上下文对应的store进行拓扑排列
        for (List<FluxStore> group : sorted.values()) {
            // Sorting per group limits the dependency edges to stores that share a manager; edges
            // to classes in other groups are ignored by Graph.addEdge.
            sortActions(group, store);
        }

        // 将所有同上下文分组 从顶层上下文开始按遍历顺序排列
        List<FluxStore> sortedList = new ArrayList<>();
        collectChain(sorted, flux.storeManager, sortedList);
        // Removes the ancestors that were added only to link the groups, leaving only the original
        // targets in chain order.
        sortedList.retainAll(actions);
        actions.clear();
        actions.addAll(sortedList);
    }

    private static void dispatchSerial(Flux flux, List<FluxStore> actions, Store store) {
        sortActions(actions, store);
    }

    /**
     * Depth-first: each store is emitted, and then, right after it, the whole group of its child
     * manager, if one was collected, before the store's next sibling. For example, root group [P,
     * Q] with P's child group [C] yields [P, C, Q].
     */
    private static void collectChain(Map<StoreManager, List<FluxStore>> sorted, StoreManager store, List<FluxStore> result) {
        List<FluxStore> children = sorted.get(store);
        for (FluxStore child : children) {
            result.add(child);
            StoreManager childStore = child.childStoreManager;
            if (sorted.containsKey(childStore)) {
                collectChain(sorted, childStore, result);
            }
        }
    }

    /**
     * Builds the graph and applies the edges from each store's optional and required store classes
     * for this action, then reorders the list in place.
     */
    private static void sortActions(List<FluxStore> actions, Store store) {
        Graph graph = buildGraph(actions);
        for (FluxStore action : actions) {
            Set<Class<? extends FluxStore>> opts = action.getOptionalStores(store);
            Set<Class<? extends FluxStore>> reqs = action.getRequiredStores(store);
            // A store naming its own class would give a self-edge, and a self-edge would look like
            // a loop in orderList.
            reqs.remove(action.getClass());
            opts.remove(action.getClass());
            for (Class<? extends FluxStore> s : opts) {
                // Each optional class must be placed before this store: this store's in-degree
                // counts it.
                graph.addEdge(s, action.getClass());
            }
            for (Class<? extends FluxStore> s : reqs) {
                // Each required class is placed after this store: its in-degree counts this store.
                graph.addEdge(action.getClass(), s);
            }
        }
        graph.orderList(actions);
    }

    private static Graph buildGraph(List<FluxStore> actions) {
        Graph g = new Graph(actions);
        // reset the graph
        g.edgeCount = 0;
        for (Vertex vertex : g.nodes.values()) {
            vertex.inDegree = 0;
            vertex.dependents.clear();
        }
        return g;
    }

    /**
     * Gives simple class names in list order, for example "[AStore,BStore]"; an empty list gives
     * "[]".
     */
    static String describe(List<FluxStore> actions) {
        StringBuilder builder = new StringBuilder(actions.size() * 10);
        builder.append('[');
        for (int i = 0; i < actions.size(); i++) {
            builder.append(actions.get(i).getClass().getSimpleName());
            if (i != actions.size() - 1) {
                builder.append(',');
            }
        }
        builder.append(']');
        return builder.toString();
    }

    /**
     * Compares by identity with the four shared lifecycle instances.
     */
    private static boolean isLifecycle(Store storeChange) {
        return storeChange == Store.DESTROY_ACTION
                || storeChange == Store.CREATE_ACTION
                || storeChange == Store.PREPARED_ACTION
                || storeChange == Store.CLEAN_ACTION;
    }

    /**
     * Holds one vertex per store class, so two stores of the same class share a vertex and its
     * in-degree.
     */
    private static class Graph {

        Map<Class<? extends FluxStore>, Vertex> nodes;
        int nodeCount;
        int edgeCount;

        Graph(Iterable<FluxStore> actionList) {
            nodes = new HashMap<>(nodeCount);
            for (FluxStore o : actionList) {
                nodes.put(o.getClass(), new Vertex());
            }
            this.nodeCount = nodes.size();
        }

        /**
         * An edge means a must be placed before b. Edges that name a class outside the list are
         * dropped. A repeated edge is ignored, because the dependents set rejects it, so
         * in-degrees are not counted twice.
         */
        void addEdge(Class<? extends FluxStore> a, Class<? extends FluxStore> b) {
            if (!nodes.containsKey(a) || !nodes.containsKey(b)) {
                // store is not part of this set
                return;
            }
            Vertex vertex = nodes.get(a);
            // only add it if we haven't seen this edge yet
            if (vertex.dependents.add(b)) {
                // nodes[b].inDegree increase by one
                nodes.get(b).inDegree++;
                edgeCount++;
            }

        }

        /**
         * Selection-style topological sort. At each index, a vertex with in-degree zero is kept
         * where it is. Otherwise the first later vertex with in-degree zero is swapped into that
         * index. Either way, the placed vertex's dependents are released. Example: list [A, B]
         * with edge B to A gives A an in-degree of 1. At index 0, B is swapped in and released, so
         * A drops to 0. At index 1, A is placed. The result is [B, A].
         */
        void orderList(List<FluxStore> list) {
            // for each vertex in list
            for (int orderIndex = 0; orderIndex < list.size(); orderIndex++) {
                FluxStore node = list.get(orderIndex);
                Vertex vertex = nodes.get(node.getClass());
                if (vertex.inDegree != 0) {
                    // look for a vertex without remaining dependencies after this index
                    boolean found = false;
                    for (int swapIndex = orderIndex + 1; swapIndex < list.size(); swapIndex++) {
                        FluxStore swapNode = list.get(swapIndex);
                        Vertex swapVertex = nodes.get(swapNode.getClass());
                        if (swapVertex.inDegree == 0) {
                            // we've found a valid vertex to swap here
                            // swap with `swapIndex` to bubble this vertex up to this index
                            swap(list, orderIndex, swapIndex);
                            releaseDependents(swapVertex);
                            found = true;
                            break;
                        }
                    }
                    // No later store is free while this one still waits, so every remaining store
                    // waits on another remaining one.
                    if (!found) {
                        // no such vertex: the dependencies form a loop
                        throw new IllegalStateException("loop dependencies has been found");
                    }
                } else {
                    releaseDependents(vertex);
                }
            }
        }

        /**
         * Called exactly once for each placed vertex, so every edge is subtracted only once.
         */
        void releaseDependents(Vertex vertex) {
            for (Class<? extends FluxStore> dependant : vertex.dependents) {
                Vertex dependantVertex = nodes.get(dependant);
                dependantVertex.inDegree--;
            }
        }

        void swap(List<FluxStore> list, int index1, int index2) {
            if (index1 == index2) {
                return;
            }
            FluxStore tmp = list.get(index1);
            list.set(index1, list.get(index2));
            list.set(index2, tmp);
        }

    }

    private static class Vertex {
        int inDegree;
        Set<Class<? extends FluxStore>> dependents = new HashSet<>();
    }

}
