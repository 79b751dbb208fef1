package com.garnolor.nme.core.model;

/**
 * Instance data entity column origin enumeration.
 */
public enum InstanceColumnOrigin {
    /**
     * Constant order matters for any code that depends on ordinal().
     */
    INSTANCE_ID,
    /**
     * Together with INSTANCE_ID, counted as a system origin.
     */
    SOURCE_ID,
    /**
     * Columns loaded from the source system.
     */
    SOURCE,
    /**
     * Copy variants follow their base origin; isCopyOrigin lists all four.
     */
    COPY_SOURCE,
    /**
     * Produced by the cleanse step.
     */
    CLEAN,
    /**
     * Copy of a clean column.
     */
    COPY_CLEAN,
    /**
     * Produced by matching.
     */
    MATCH,
    /**
     * Copy of a match column.
     */
    COPY_MATCH,
    /**
     * Produced by aggregation.
     */
    AGGREGATE,
    /**
     * Copy of an aggregate column.
     */
    COPY_AGGREGATE;

    /**
     * Returns if given value is system origin (INSTANCE_ID or SOURCE_ID).
     *
     * @param value origin to be checked
     * @return true, if system origin
     */
    public static boolean isSystemOrigin(InstanceColumnOrigin value) {
        // A null value returns false.
        return value == INSTANCE_ID || value == SOURCE_ID;
    }

    /**
     * Returns if given value is copy origin (COPY_SOURCE, COPY_CLEAN, COPY_MATCH or COPY_AGGREGATE).
     *
     * @param value origin to be checked
     * @return true, if copy origin
     */
    public static boolean isCopyOrigin(InstanceColumnOrigin value) {
        // Returns false for null and for every non-copy origin.
        return value == COPY_SOURCE || value == COPY_CLEAN || value == COPY_MATCH || value == COPY_AGGREGATE;
    }
}
