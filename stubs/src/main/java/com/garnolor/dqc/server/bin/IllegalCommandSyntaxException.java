// Stand-in for the host's IllegalCommandSyntaxException: an online-control command was given
// wrong arguments.
package com.garnolor.dqc.server.bin;

public class IllegalCommandSyntaxException extends Exception {

    private static final long serialVersionUID = 1L;

    public IllegalCommandSyntaxException(String message) {
        super(message);
    }
}
