/*
 * Carries one column with its current value and the value that should override it.
 */
package com.garnolor.nme.core.model;

public class NmeOverrideColumnValue {

    private final INmeColumnBase column;
    private final Object currentValue;
    private final Object overrideValue;

    /**
     * Leaves the current value null when only the override value is known.
     */
    public NmeOverrideColumnValue(INmeColumnBase column, Object overrideValue) {
        this(column, null, overrideValue);
    }

    public NmeOverrideColumnValue(INmeColumnBase column, Object currentValue, Object overrideValue) {
        this.column = column;
        this.currentValue = currentValue;
        this.overrideValue = overrideValue;
    }

    public INmeColumnBase getColumn() {
        return column;
    }

    public Object getCurrentValue() {
        return currentValue;
    }

    public Object getOverrideValue() {
        return overrideValue;
    }

}
