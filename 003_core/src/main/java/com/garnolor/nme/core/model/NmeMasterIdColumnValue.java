/*
 * Pairs a master ID column name with one master ID value, fixed at construction.
 */
package com.garnolor.nme.core.model;

public class NmeMasterIdColumnValue {

    private final String masterIdColumn;
    private final long masterId;

    public NmeMasterIdColumnValue(String masterIdColumn, long masterId) {
        this.masterIdColumn = masterIdColumn;
        this.masterId = masterId;
    }

    public String getMasterIdColumn() {
        return masterIdColumn;
    }

    public long getMasterId() {
        return masterId;
    }

}
