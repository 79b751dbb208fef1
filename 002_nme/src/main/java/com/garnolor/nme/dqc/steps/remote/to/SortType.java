package com.garnolor.nme.dqc.steps.remote.to;

/**
 * Nme sort directions.
 */
public enum SortType {
    /**
     * Ascending or descending order.
     */
    ASC, DESC
}
