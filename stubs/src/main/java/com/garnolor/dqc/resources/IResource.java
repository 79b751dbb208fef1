// Stand-in for the host's IResource: a resource (file or folder) of the server's file system.
package com.garnolor.dqc.resources;

public interface IResource {

    boolean exists();

    boolean isFile();

    /** This resource seen as the given type (ILocalResource for local files), or null. */
    <T> T adaptTo(Class<T> type);
}
