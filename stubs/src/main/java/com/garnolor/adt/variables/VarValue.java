// Stand-in for the host's VarValue: the value of a workflow variable (text, a number or null).
package com.garnolor.adt.variables;

public class VarValue {

    private final Object value;

    public VarValue(String value) {
        this.value = value;
    }

    private VarValue(Object value, boolean typed) {
        this.value = value;
    }

    public static VarValue ofLong(long value) {
        return new VarValue(Long.valueOf(value), true);
    }

    /**
     * The value itself: a String, a Long or null.
     */
    public Object getValue() {
        return value;
    }

    /**
     * The value as text, the given default when it is null.
     */
    public String getStringValue(String defaultValue) {
        return value == null ? defaultValue : String.valueOf(value);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
