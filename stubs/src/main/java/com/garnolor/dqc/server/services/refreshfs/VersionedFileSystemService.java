// Stand-in for the host's versioned file-system service: refresh() makes the files as they now are on disk
// the new version: every listener prepares; if one rejects, the prepared participants are cancelled and the
// refresh fails; otherwise all perform. Participants are disposed either way.
package com.garnolor.dqc.server.services.refreshfs;

import com.garnolor.dqc.resources.local.IFileSystem;
import com.garnolor.dqc.server.interfaces.services.FileSystemMessages;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VersionedFileSystemService implements IVersionedFileSystemService {

    private final IFileSystem fs;
    private final List<IRefreshFileSystemListener> listeners = new CopyOnWriteArrayList<>();

    public VersionedFileSystemService(IFileSystem fs) {
        this.fs = fs;
    }

    @Override
    public IVfsHandle createFsHandle() {
        return new IVfsHandle.FixedFsHandle(fs);
    }

    @Override
    public void addListener(IRefreshFileSystemListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(IRefreshFileSystemListener listener) {
        listeners.remove(listener);
    }

    public synchronized FileSystemMessages refresh() throws RefreshFileSystemException {
        FileSystemMessages messages = new FileSystemMessages();
        List<IRefreshFileSystemParticipant> prepared = new ArrayList<>();
        try {
            for (IRefreshFileSystemListener l : listeners) {
                prepared.add(l.prepare(this::createFsHandle, messages));
            }
        } catch (RefreshFileSystemException | RuntimeException e) {
            for (IRefreshFileSystemParticipant p : prepared) {
                p.cancel();
                p.dispose();
            }
            throw e;
        }
        for (IRefreshFileSystemParticipant p : prepared) {
            p.perform();
        }
        for (IRefreshFileSystemParticipant p : prepared) {
            p.dispose();
        }
        return messages;
    }
}
