// Stand-in for the host's IVfsHandle: a version of the server's file system held until disposed.
package com.garnolor.dqc.server.services.refreshfs;

import com.garnolor.dqc.resources.local.IFileSystem;

public interface IVfsHandle {

    IFileSystem getFileSystem();

    void dispose();

    /** A handle to a file system that never changes version. */
    class FixedFsHandle implements IVfsHandle {
        private final IFileSystem fs;

        public FixedFsHandle(IFileSystem fs) {
            this.fs = fs;
        }

        @Override
        public IFileSystem getFileSystem() {
            return fs;
        }

        @Override
        public void dispose() {
        }
    }
}
