// Stand-in for the host's PoolException: a pool cannot create its resources.
package com.garnolor.dqc.commons.resourcepool;

public class PoolException extends Exception {

    public PoolException(String message, Throwable cause) {
        super(message, cause);
    }
}
