// Stand-in for the host's ITemporaryFileProvider: creates temporary files.
package com.garnolor.dqc.commons.fs;

import java.io.IOException;

/**
 * Source of temporary files.
 */
public interface ITemporaryFileProvider {

    /**
     * Creates a new, empty temporary file.
     */
    ITemporaryFile createTemporaryFile() throws IOException;
}
