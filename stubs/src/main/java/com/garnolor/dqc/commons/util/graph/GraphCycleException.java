// Stand-in for the host's GraphCycleException: a graph to be ordered holds a cycle.
package com.garnolor.dqc.commons.util.graph;

public class GraphCycleException extends Exception {

    public GraphCycleException(String message) {
        super(message);
    }
}
