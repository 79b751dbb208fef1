// Stand-in for the host's DefaultTemporaryFileProvider: creates temporary files in the directory of the runtime
// property "dqc.tmpdir" (default: java.io.tmpdir); they are deleted on release, or at the latest when the JVM exits.
package com.garnolor.dqc.commons.fs;

import com.garnolor.dqc.commons.runtime.RuntimeProperties;

import java.io.File;
import java.io.IOException;

/**
 * The server's provider of temporary files.
 */
public class DefaultTemporaryFileProvider implements ITemporaryFileProvider {

    private static final DefaultTemporaryFileProvider INSTANCE = new DefaultTemporaryFileProvider();

    public static DefaultTemporaryFileProvider getInstance() {
        return INSTANCE;
    }

    @Override
    public ITemporaryFile createTemporaryFile() throws IOException {
        File dir = new File(RuntimeProperties.getProperty("dqc.tmpdir", System.getProperty("java.io.tmpdir")));
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create the directory of temporary files " + dir);
        }
        final File file = File.createTempFile("dqc", ".tmp", dir);
        file.deleteOnExit();
        return new ITemporaryFile() {
            @Override
            public File getFile() {
                return file;
            }

            @Override
            public void release() {
                if (!file.delete() && file.exists()) {
                    file.deleteOnExit();
                }
            }

            @Override
            public String toString() {
                return file.getPath();
            }
        };
    }
}
