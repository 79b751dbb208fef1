// Stand-in for the host's PathContext: the property path of a step being validated, e.g. /search[0]/expression.
package com.garnolor.dqc.model.validation;

public class PathContext {

    private final String path;

    public PathContext(String path) {
        this.path = path;
    }

    public PathContext addProperty(String property) {
        return new PathContext(path + "/" + property);
    }

    public PathContext addIndex(int index) {
        return new PathContext(path + "[" + index + "]");
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return path;
    }
}
