// Stand-in for the host's IFileSystem: the server's file system, resolving paths against the server's home folder.
package com.garnolor.dqc.resources.local;

import java.io.File;

public interface IFileSystem {

    /** The file of a path: an absolute path as it is, a relative one below the home folder. */
    File getFile(String path) throws PathException;

    /** The resource of a path, as {@link #getFile(String)} resolves it. */
    default com.garnolor.dqc.resources.IResource getResource(com.garnolor.dqc.commons.paths.Path path)
            throws com.garnolor.dqc.resources.ResourcePathException {
        try {
            return com.garnolor.dqc.resources.ILocalResource.of(getFile(path.getPath()));
        } catch (PathException e) {
            throw new com.garnolor.dqc.resources.ResourcePathException(e.getMessage(), e);
        }
    }
}
