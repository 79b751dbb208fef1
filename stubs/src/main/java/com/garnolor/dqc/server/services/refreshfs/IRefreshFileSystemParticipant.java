// Stand-in for the host's IRefreshFileSystemParticipant: one listener's prepared part of a refresh:
// perform() switches to the new version, cancel() drops it; dispose() follows either.
package com.garnolor.dqc.server.services.refreshfs;

public interface IRefreshFileSystemParticipant {

    void perform();

    void cancel();

    void dispose();
}
