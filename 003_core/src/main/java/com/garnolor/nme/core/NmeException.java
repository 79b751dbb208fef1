/*
 * Base checked exception for engine errors, with a helper that rethrows any exception as this
 * type.
 */
package com.garnolor.nme.core;

/**
 * Basic exception class with messages for engine client.
 */
public class NmeException extends Exception {
    private static final long serialVersionUID = -3517268879522586138L;

    public NmeException(String message, Throwable cause) {
        super(message, cause);
    }

    public NmeException(Throwable cause) {
        super(cause);

    }

    public NmeException(String message) {
        super(message);
    }

    /**
     * Never returns normally. An NmeException is rethrown unchanged, keeping its subclass; any
     * other exception becomes the cause of a new one.
     */
    public static void throwOrWrap(Exception e) throws NmeException {
        if (e instanceof NmeException) {
            throw (NmeException) e;
        } else {
            throw new NmeException(e);
        }
    }
}
