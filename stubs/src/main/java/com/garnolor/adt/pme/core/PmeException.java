// Stand-in for the host's PmeException: a PME call failed while it ran.
package com.garnolor.adt.pme.core;

public class PmeException extends Exception {

    public PmeException(String message) {
        super(message);
    }

    public PmeException(Throwable cause) {
        super(cause);
    }
}
