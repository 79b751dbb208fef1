// Stand-in for the host's RefreshFileSystemException: a participant rejects a file-system refresh.
package com.garnolor.dqc.server.services.refreshfs;

public class RefreshFileSystemException extends Exception {

    public RefreshFileSystemException(String message) {
        super(message);
    }
}
