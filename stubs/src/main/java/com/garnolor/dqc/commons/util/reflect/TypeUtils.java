// Stand-in for the host's type helpers: the wrapper class of a primitive class.
package com.garnolor.dqc.commons.util.reflect;

import java.lang.invoke.MethodType;

public class TypeUtils {

    /** The wrapper class of a primitive class (int gives Integer); other classes are returned as they are. */
    public static Class<?> getCorrespondingObjectType(Class<?> cls) {
        return cls.isPrimitive() ? MethodType.methodType(cls).wrap().returnType() : cls;
    }

    /** The class name without its package (nested classes as Outer$Inner). */
    public static String getSimpleClassName(Class<?> cls) {
        return cls.getName().substring(cls.getName().lastIndexOf('.') + 1);
    }
}
