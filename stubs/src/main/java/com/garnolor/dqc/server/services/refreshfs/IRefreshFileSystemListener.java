// Stand-in for the host's IRefreshFileSystemListener: prepares for a new file-system version.
package com.garnolor.dqc.server.services.refreshfs;

import com.garnolor.dqc.server.interfaces.services.FileSystemMessages;

public interface IRefreshFileSystemListener {

    IRefreshFileSystemParticipant prepare(IVfsHandleProvider provider, FileSystemMessages messages) throws RefreshFileSystemException;
}
