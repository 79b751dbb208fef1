/*
 * Holds a bound value and the column name it belongs to, both fixed at construction, as input to
 * an SQL condition and its column lookup.
 */
package com.garnolor.nme.core.mda.api.filter;

public class MdmSqlConditionValue {

    private final Object value;
    private final String columnName;

    public MdmSqlConditionValue(Object value, String columnName) {
        this.value = value;
        this.columnName = columnName;
    }

    public Object getValue() {
        return this.value;
    }

    public String getColumnName() {
        return this.columnName;
    }
}
