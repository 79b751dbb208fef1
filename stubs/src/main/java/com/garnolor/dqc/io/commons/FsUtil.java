// Stand-in for the host's FsUtil: closing streams and deleting files and directory trees without throwing.
package com.garnolor.dqc.io.commons;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

/**
 * File system helpers.
 */
public class FsUtil {

    /**
     * Closes the stream, ignoring null and errors.
     */
    public static void safeClose(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing to do: the stream is done with
            }
        }
    }

    /**
     * Deletes the file if it exists, ignoring failures.
     */
    public static void safeDelete(File file) {
        if (file != null && file.exists() && !file.delete()) {
            file.deleteOnExit();
        }
    }

    /**
     * Deletes the directory with all its content.
     */
    public static void deleteDir(File dir) {
        deleteDir(dir, true);
    }

    /**
     * Deletes the content of the directory, and the directory itself when {@code deleteSelf} is true.
     */
    public static void deleteDir(File dir, boolean deleteSelf) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    deleteDir(f, true);
                } else {
                    safeDelete(f);
                }
            }
        }
        if (deleteSelf) {
            safeDelete(dir);
        }
    }
}
