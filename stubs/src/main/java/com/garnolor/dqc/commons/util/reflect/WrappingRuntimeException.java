// Stand-in for the host's WrappingRuntimeException: an unchecked exception carrying a checked cause.
package com.garnolor.dqc.commons.util.reflect;

/**
 * Unchecked wrapper of another exception.
 */
public class WrappingRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public WrappingRuntimeException(Throwable cause) {
        super(cause);
    }

    public WrappingRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public WrappingRuntimeException(String message) {
        super(message);
    }
}
