// Stand-in for the host's file-system helpers: making sure a directory exists.
package com.garnolor.dqc.commons.io;

import java.io.File;

public class FilesystemUtils {

    /** Creates the directory and its parents if missing; true when it is a directory afterwards. */
    public static boolean ensureDir(File dir) {
        return dir.isDirectory() || dir.mkdirs() || dir.isDirectory();
    }

    /** The absolute path of the file with "." and ".." steps resolved. */
    public static File normalizePath(File file) {
        return file.toPath().toAbsolutePath().normalize().toFile();
    }

    /** The path resolved against the directory; an absolute path is taken as it is. */
    public static File combineFileNames(File dir, String path) {
        File f = new File(path);
        return f.isAbsolute() ? f : new File(dir, path);
    }
}
