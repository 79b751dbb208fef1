/*
 * Search result holding records and a total count that defaults to -1; EMPTY_RESULT yields an
 * empty list and keeps that default.
 */
package com.garnolor.nme.core.mda.api;

import java.util.Collections;

public interface IMdmFindResult {
    Iterable<? extends IMdmRecord> getRecords();

    default long getTotalCount() {
        return -1;
    }

    public static IMdmFindResult EMPTY_RESULT = Collections::emptyList;
}
