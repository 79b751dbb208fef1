/*
 * Wraps a column-to-value map as a read-only table record with no joined records.
 */
package com.garnolor.nme.persistence.memory;

import com.garnolor.nme.core.persistence.INmeTableRecord;

import java.util.Map;

/**
 * An in-memory record implementation.
 */
public class InMemoryRecord implements INmeTableRecord {
    /**
     * Every record returns this one shared object as its xid, so xids cannot tell in-memory
     * records apart.
     */
    public static final Object XID = new Object();
    private final Map<String, Object> data;

    public InMemoryRecord(Map<String, Object> data) {
        // The map is kept by reference, so later changes to it show through this record.
        this.data = data;
    }

    @Override
    public Object getXid() {
        return XID;
    }

    @Override
    public Object getValue(String columnName) {
        return data.get(columnName);
    }

    public INmeTableRecord[] getJoinedRecords() {
        return EMPTY_RECORDS;
    }
}
