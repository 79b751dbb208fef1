package com.garnolor.nme.internal.engine.model.trans;

import com.garnolor.nme.core.mda.api.IMdmFindResult;
import com.garnolor.nme.core.mda.api.IMdmRecord;

import java.util.Collection;

/**
 * Default implementation of {@link IMdmFindResult}.
 * This is a simple wrapper around collection of {@link IMdmRecord} and a total count.
 */
public class MdmFindResult implements IMdmFindResult {

    /**
     * Stored as given, so later changes to the caller's collection show through getRecords().
     */
    private final Collection<? extends IMdmRecord> records;
    /**
     * May exceed the number of records held, since it counts all matches of the query rather than
     * one page.
     */
    private final long totalCount;

    /**
     * Creates {@link MdmFindResult}
     * @param records The collection of resulting records
     * @param totalCount The total count of results available in the query
     */
    public MdmFindResult(Collection<? extends IMdmRecord> records, long totalCount) {
        this.records = records;
        this.totalCount = totalCount;
    }

    /**
     * Get the collection of resulting {@link IMdmRecord}
     *
     * @return the collection of {@link IMdmRecord}
     */
    public Iterable<? extends IMdmRecord> getRecords() {
        return records;
    }

    /**
     * Get the total count of records available in given context
     *
     * @return the total count
     */
    public long getTotalCount() {
        return totalCount;
    }
}
