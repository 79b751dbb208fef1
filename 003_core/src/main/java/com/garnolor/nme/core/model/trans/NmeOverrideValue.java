/*
 * Immutable pair holding a column's original value and the value that overrides it.
 */
package com.garnolor.nme.core.model.trans;

public class NmeOverrideValue {
    private final Object overrideValue;
    private final Object originalValue;

    /**
     * Takes the original value first and the override second, the reverse of the field order.
     */
    public NmeOverrideValue(Object origColValue, Object overColValue) {
        this.originalValue = origColValue;
        this.overrideValue = overColValue;
    }

    public Object getOverrideValue() {
        return overrideValue;
    }

    public Object getOriginalValue() {
        return originalValue;
    }
}
