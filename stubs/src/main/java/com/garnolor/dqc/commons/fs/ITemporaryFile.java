// Stand-in for the host's ITemporaryFile: a temporary file handed out by a provider; release() deletes it.
package com.garnolor.dqc.commons.fs;

import java.io.File;

/**
 * A temporary file.
 */
public interface ITemporaryFile {

    File getFile();

    /**
     * Deletes the file; it is not to be used afterwards.
     */
    void release();
}
