/*
 * Fixed holder for a find result that keeps whatever total count it is given instead of the -1
 * default.
 */
package com.garnolor.nme.core.mda.api;

public class MdmFindResultSimple implements IMdmFindResult {
    private final Iterable<? extends IMdmRecord> records;
    private final long totalCount;

    /**
     * Stores the iterable as passed; passing -1 reproduces the interface default.
     */
    public MdmFindResultSimple(final Iterable<? extends IMdmRecord> records, long totalCount) {
        this.records = records;
        this.totalCount = totalCount;
    }

    @Override
    public Iterable<? extends IMdmRecord> getRecords() {
        return records;
    }

    @Override
    public long getTotalCount() {
        return totalCount;
    }
}
