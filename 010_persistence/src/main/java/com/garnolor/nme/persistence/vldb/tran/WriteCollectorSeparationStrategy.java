package com.garnolor.nme.persistence.vldb.tran;

import com.garnolor.nme.core.persistence.INmePersistentTable;

/**
 * There will be no LTC while writes are running and for a period after the write ends in any of the tables.
 */
public class WriteCollectorSeparationStrategy extends TableCollectorSeparationStrategy {
    /**
     * A single separator for all tables, so a write to any table delays collection of every table.
     */
    private final TableSeparator commonSep;

    public WriteCollectorSeparationStrategy(long sepTimeout) {
        super(sepTimeout);
        commonSep = new TableSeparator(sepTimeout);
    }

    @Override
    protected TableSeparator makeTableSeparator(
            INmePersistentTable table) {
        return commonSep;
    }
}
