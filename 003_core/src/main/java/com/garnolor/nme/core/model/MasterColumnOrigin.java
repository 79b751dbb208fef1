package com.garnolor.nme.core.model;

/**
 * Master data entity column origin enumeration.
 */
public enum MasterColumnOrigin {
    /**
     * Computed on the master record.
     */
    MASTER,
    /**
     * Only COPY_MASTER counts as a copy origin.
     */
    COPY_MASTER,
    /**
     * Matching output on the master record.
     */
    MATCH,
    /**
     * Produced by the validate action.
     */
    VALIDATE;
    
    /**
     * Returns if given value is copy origin (COPY_MASTER).
     *
     * @param value origin to be checked
     * @return true, if copy origin
     */
    public static boolean isCopyOrigin(MasterColumnOrigin value) {
        // A null value returns false.
        return value == COPY_MASTER;
    }
}
