package com.garnolor.nme.core.batch;

import java.util.Collection;

/**
 * Representation of multiload operation, which load multiple objects in batch transaction.
 */
public interface INmeMultiloadOperation extends INmeBatchOperation {
    /**
     * The member operations that are loaded together in a single batch transaction.
     */
    Collection<? extends INmeBatchOperation> getOperations();
}
