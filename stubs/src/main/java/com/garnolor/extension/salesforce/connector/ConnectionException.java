// Stand-in for the salesforce connector's ConnectionException: the client failed to log in,
// connect or subscribe.
package com.garnolor.extension.salesforce.connector;

public class ConnectionException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConnectionException(String message) {
        super(message);
    }

    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
