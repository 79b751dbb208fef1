// Stand-in for the host's AssertUtil: argument checks that throw IllegalArgumentException with the given message.
package com.garnolor.dqc.commons.util;

/**
 * Checks of arguments and states.
 */
public class AssertUtil {

    public static void assertTrue(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void assertNotNull(Object object, String message) {
        if (object == null) {
            throw new IllegalArgumentException(message);
        }
    }
}
