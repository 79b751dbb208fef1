// Stand-in for the host's ReflectionException: setting or reading a bean property by reflection
// failed.
package com.garnolor.dqc.commons.util.reflect;

public class ReflectionException extends Exception {

    private static final long serialVersionUID = 1L;

    public ReflectionException(String message) {
        super(message);
    }

    public ReflectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
