// Stand-in for the host's Value: a holder of one value, which may be null, so that "a null value"
// and "no value" (a null holder) can be told apart.
package com.garnolor.dqc.commons.util;

/**
 * Holder of a single (possibly null) value.
 */
public class Value<T> {

    private final T value;

    public Value(T value) {
        this.value = value;
    }

    public static <T> Value<T> of(T value) {
        return new Value<>(value);
    }

    public T getValue() {
        return this.value;
    }

    /** True when the held value is null. */
    public boolean isNull() {
        return this.value == null;
    }

    @Override
    public String toString() {
        return String.valueOf(this.value);
    }
}
