// Stand-in for the host's GraphScc: finds the cycles of a directed graph as its strongly connected
// components (Tarjan) of more than one node or with an edge to itself.
package com.garnolor.dqc.commons.util.graph;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GraphScc<T> {

    /** A node of a graph built directly on this finder. */
    public static class Node<T> extends GraphNode<T> {
        public Node(T data) {
            super(data);
        }
    }

    private final List<GraphNode<T>> nodes = new ArrayList<>();

    public GraphScc() {
    }

    public GraphScc(Graph<T> graph) {
        nodes.addAll(graph.getNodes());
    }

    public Node<T> createNode(T data) {
        Node<T> node = new Node<>(data);
        nodes.add(node);
        return node;
    }

    public Collection<Set<T>> findCycles() {
        Map<GraphNode<T>, int[]> index = new IdentityHashMap<>();
        Deque<GraphNode<T>> stack = new ArrayDeque<>();
        Set<GraphNode<T>> onStack = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
        List<Set<T>> cycles = new ArrayList<>();
        for (GraphNode<T> node : nodes) {
            if (!index.containsKey(node)) {
                strongConnect(node, index, stack, onStack, cycles);
            }
        }
        return cycles;
    }

    private void strongConnect(GraphNode<T> v, Map<GraphNode<T>, int[]> index, Deque<GraphNode<T>> stack,
            Set<GraphNode<T>> onStack, List<Set<T>> cycles) {
        int[] vi = {index.size(), index.size()};
        index.put(v, vi);
        stack.push(v);
        onStack.add(v);
        boolean selfLoop = false;
        for (GraphNode<T> w : v.getKids()) {
            selfLoop |= w == v;
            if (!index.containsKey(w)) {
                strongConnect(w, index, stack, onStack, cycles);
                vi[1] = Math.min(vi[1], index.get(w)[1]);
            } else if (onStack.contains(w)) {
                vi[1] = Math.min(vi[1], index.get(w)[0]);
            }
        }
        if (vi[1] == vi[0]) {
            List<T> component = new ArrayList<>();
            GraphNode<T> w;
            do {
                w = stack.pop();
                onStack.remove(w);
                component.add(0, w.getData());
            } while (w != v);
            if (component.size() > 1 || selfLoop) {
                cycles.add(new LinkedHashSet<>(component));
            }
        }
    }
}
