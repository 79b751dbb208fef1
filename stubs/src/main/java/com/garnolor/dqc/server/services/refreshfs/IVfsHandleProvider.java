// Stand-in for the host's IVfsHandleProvider: gives handles to the file-system version being prepared.
package com.garnolor.dqc.server.services.refreshfs;

public interface IVfsHandleProvider {

    IVfsHandle createFsHandle();
}
