// Stand-in for the host's file-system helpers: making sure a directory exists.
package com.garnolor.dqc.commons.io;

import java.io.File;

public class FilesystemUtils {

    /** Creates the directory and its parents if missing; true when it is a directory afterwards. */
    public static boolean ensureDir(File dir) {
        return dir.isDirectory() || dir.mkdirs() || dir.isDirectory();
    }
}
