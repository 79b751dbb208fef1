// Stand-in for the host's ReflectionUtil: tells simple value classes (primitives, wrappers, strings, numbers, dates, enums) from others.
package com.garnolor.dqc.commons.util.reflect;

import java.util.Date;

/**
 * Reflection helpers.
 */
public class ReflectionUtil {

    /**
     * True for a class whose instances are plain values.
     */
    public static boolean isSimple(Class<?> clazz) {
        return clazz.isPrimitive() || clazz.isEnum() || clazz == String.class || clazz == Boolean.class
                || clazz == Character.class || Number.class.isAssignableFrom(clazz) || Date.class.isAssignableFrom(clazz);
    }
}
