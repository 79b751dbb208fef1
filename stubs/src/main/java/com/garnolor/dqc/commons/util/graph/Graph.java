// Stand-in for the host's Graph: a directed graph of objects, ordered topologically (each node after
// every node with an edge to it; otherwise in the order the nodes were created).
package com.garnolor.dqc.commons.util.graph;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class Graph<T> {

    private final List<GraphNode<T>> nodes = new ArrayList<>();

    public GraphNode<T> createNode(T data) {
        GraphNode<T> node = new GraphNode<>(data);
        nodes.add(node);
        return node;
    }

    public List<GraphNode<T>> getNodes() {
        return nodes;
    }

    public List<T> computeTopologicalOrder() throws GraphCycleException {
        Map<GraphNode<T>, Integer> inDegree = new IdentityHashMap<>();
        for (GraphNode<T> node : nodes) {
            inDegree.putIfAbsent(node, 0);
            for (GraphNode<T> kid : node.getKids()) {
                inDegree.merge(kid, 1, Integer::sum);
            }
        }
        Deque<GraphNode<T>> ready = new ArrayDeque<>();
        for (GraphNode<T> node : nodes) {
            if (inDegree.get(node) == 0) {
                ready.add(node);
            }
        }
        List<T> order = new ArrayList<>();
        while (!ready.isEmpty()) {
            GraphNode<T> node = ready.poll();
            order.add(node.getData());
            for (GraphNode<T> kid : node.getKids()) {
                if (inDegree.merge(kid, -1, Integer::sum) == 0) {
                    ready.add(kid);
                }
            }
        }
        if (order.size() < inDegree.size()) {
            throw new GraphCycleException("The graph contains a cycle");
        }
        return order;
    }
}
