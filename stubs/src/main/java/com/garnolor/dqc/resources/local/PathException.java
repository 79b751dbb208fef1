// Stand-in for the host's PathException: a path that the server file system cannot resolve.
package com.garnolor.dqc.resources.local;

public class PathException extends Exception {

    public PathException(String message) {
        super(message);
    }
}
