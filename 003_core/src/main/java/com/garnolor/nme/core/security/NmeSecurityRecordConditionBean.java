package com.garnolor.nme.core.security;

/**
 * Configured record condition of a permission: the column and the value it must hold.
 */
public class NmeSecurityRecordConditionBean {
    private String column;
    /**
     * Stored as text, whatever the type of the column.
     */
    private String value;

    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
