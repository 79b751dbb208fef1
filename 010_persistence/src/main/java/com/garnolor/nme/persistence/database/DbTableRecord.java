/*
 * Holds one row read from a table: its column values by name and its xid, with no joined records;
 * getValue returns null for a column absent from the map.
 */
package com.garnolor.nme.persistence.database;

import com.garnolor.nme.core.persistence.INmeTableRecord;

import java.util.Map;

public class DbTableRecord implements INmeTableRecord {

    private final Map<String, Object> data;

    private final Object xid;

    public DbTableRecord(Long xid, Map<String, Object> data) {
        this.xid = xid;
        this.data = data;
    }

    @Override
    public Object getValue(String columnName) {
        return this.data.get(columnName);
    }

    @Override
    public Object getXid() {
        return xid;
    }

    public INmeTableRecord[] getJoinedRecords() {
        return EMPTY_RECORDS;
    }

    @Override
    public String toString() {
        return xid + ":" + data;
    }
}
