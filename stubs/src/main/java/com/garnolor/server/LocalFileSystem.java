// Stand-in for the host's server file system: resolves relative paths against the server's home
// folder (the folder of server.xml); absolute paths stay as they are.
package com.garnolor.server;

import com.garnolor.dqc.resources.local.IFileSystem;
import com.garnolor.dqc.resources.local.PathException;

import java.io.File;

public class LocalFileSystem implements IFileSystem {

    private final File home;

    public LocalFileSystem(File home) {
        this.home = home.getAbsoluteFile();
    }

    @Override
    public File getFile(String path) throws PathException {
        if (path == null || path.trim().isEmpty()) {
            throw new PathException("Empty path");
        }
        File f = new File(path);
        return f.isAbsolute() ? f : new File(home, path);
    }
}
