// Stand-in for the host's ObjectUtils: null-safe equality and text of objects.
package com.garnolor.dqc.commons.util.reflect;

import java.util.Objects;

/**
 * Object helpers.
 */
public class ObjectUtils {

    /**
     * True when both are null or both are equal.
     */
    public static boolean objectsEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /**
     * The object's text; null for null.
     */
    public static String toString(Object o) {
        return o == null ? null : o.toString();
    }
}
