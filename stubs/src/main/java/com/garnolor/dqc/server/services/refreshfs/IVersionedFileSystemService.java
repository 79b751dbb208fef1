// Stand-in for the host's IVersionedFileSystemService: the server's versioned file system; listeners hear of
// each refresh (new version).
package com.garnolor.dqc.server.services.refreshfs;

public interface IVersionedFileSystemService {

    IVfsHandle createFsHandle();

    void addListener(IRefreshFileSystemListener listener);

    void removeListener(IRefreshFileSystemListener listener);
}
