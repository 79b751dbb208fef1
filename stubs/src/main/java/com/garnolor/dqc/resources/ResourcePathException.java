// Stand-in for the host's ResourcePathException: a resource path that cannot be resolved.
package com.garnolor.dqc.resources;

public class ResourcePathException extends Exception {

    public ResourcePathException(String message, Throwable cause) {
        super(message, cause);
    }
}
