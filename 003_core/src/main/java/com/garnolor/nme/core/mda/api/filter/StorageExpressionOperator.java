package com.garnolor.nme.core.mda.api.filter;

/**
 * Operator of a column condition in a filter; the names are those of the gRPC operator enum, which
 * is mapped to and from this one by name.
 */
public enum StorageExpressionOperator {
    /**
     * Renaming a constant breaks the by-name mapping to and from the gRPC enum.
     */
    EQ,
    NEQ,
    GT,
    GTE,
    LT,
    LTE,
    CONTAINS,
    EXCEPT,
    BEGINS_WITH,
    NOT_BEGINS_WITH,
    ENDS_WITH,
    IS_EMPTY,
    IS_NOT_EMPTY
}
