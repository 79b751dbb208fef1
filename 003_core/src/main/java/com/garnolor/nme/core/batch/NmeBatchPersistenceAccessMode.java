package com.garnolor.nme.core.batch;

/**
 * Different levels of access to persistence layer allowed during batch processing.
 */
public enum NmeBatchPersistenceAccessMode {
    /**
     * No access to persistence is allowed at all.
     */
    NO_ACCESS(0),
    /**
     * Just reprocess operations allowed, but not insert nor modify.
     */
    REPROCESS_ACCESS(1),

    /**
     * Full access allowed.
     */
    FULL_ACCESS(2);
    
    /**
     * Numeric rank of the access level: NO_ACCESS is 0, REPROCESS_ACCESS is 1 and FULL_ACCESS is
     * 2. Higher means more access.
     */
    private final int mode;

    private NmeBatchPersistenceAccessMode(int mode) {
        this.mode = mode;
    }
    
    /**
     * Returns the broader of the two modes. For example, REPROCESS_ACCESS combined with
     * FULL_ACCESS gives FULL_ACCESS. When the ranks are equal, this instance is returned.
     */
    public NmeBatchPersistenceAccessMode combineWith(NmeBatchPersistenceAccessMode otherMode) {
        if (this.mode >= otherMode.mode) {
            return this;
        } else {
            return otherMode;
        }
    }
    
    public boolean isFullAccess() {
        return this == FULL_ACCESS;
    }
    
    public boolean isReprocessAccess() {
        return this == REPROCESS_ACCESS;
    }

    public boolean isNoAccess() {
        return this == NO_ACCESS;
    }
}
