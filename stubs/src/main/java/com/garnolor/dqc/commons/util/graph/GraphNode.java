// Stand-in for the host's GraphNode: a node of a directed graph holding one object, with edges to its kids.
package com.garnolor.dqc.commons.util.graph;

import java.util.ArrayList;
import java.util.List;

public class GraphNode<T> {

    private final T data;
    private final List<GraphNode<T>> kids = new ArrayList<>();

    public GraphNode(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }

    /** Adds an edge from this node to the kid. */
    public void addKid(GraphNode<T> kid) {
        kids.add(kid);
    }

    public List<GraphNode<T>> getKids() {
        return kids;
    }
}
