// Stand-in for the host's Path: a path of the server's file system, as text.
package com.garnolor.dqc.commons.paths;

public class Path {

    private final String path;

    public Path(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return path;
    }
}
