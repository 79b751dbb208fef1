package com.garnolor.nme.engine.batch;

/**
 * Strategy for how we should approach a situation when a source is deleted.
 */
public enum SourceDeletionStrategy {
    /**
     * DEACTIVATE and DELETE are the two choices for what happens to data when its source is
     * deleted.
     */
    DEACTIVATE,
    DELETE
}
