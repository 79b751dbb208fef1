// Stand-in for the host's PathVariablesChangingFileSystem: a file system over another one that resolves
// paths starting with ${name} (a path variable added here) below that variable's folder.
package com.garnolor.dqc.model.internal.modelimpl;

import com.garnolor.dqc.resources.local.IFileSystem;
import com.garnolor.dqc.resources.local.PathException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class PathVariablesChangingFileSystem implements IFileSystem {

    private final IFileSystem delegate;
    private final Map<String, File> variables = new HashMap<>();

    public PathVariablesChangingFileSystem(IFileSystem delegate) {
        this.delegate = delegate;
    }

    public void addPathVariable(String name, File value) {
        variables.put(name, value);
    }

    @Override
    public File getFile(String path) throws PathException {
        if (path.startsWith("${")) {
            int end = path.indexOf('}');
            File var = end > 0 ? variables.get(path.substring(2, end)) : null;
            if (var != null) {
                String rest = path.substring(end + 1);
                return rest.isEmpty() ? var : new File(var, rest.replaceFirst("^[/\\\\]+", ""));
            }
        }
        return delegate.getFile(path);
    }
}
