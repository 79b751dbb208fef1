// Stand-in for the host's FileBufferProvider: gives read access to a file, mapped into memory when it fits one buffer.
package com.garnolor.dqc.io.storage;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Read-only buffer over a file.
 */
public class FileBufferProvider {

    private final File file;

    public FileBufferProvider(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    /**
     * The whole file as a buffer: mapped into memory when {@code map} is true, otherwise read into the heap; null when
     * the file is too large for one buffer.
     */
    public ByteBuffer getBuffer(boolean map) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r"); FileChannel ch = raf.getChannel()) {
            long size = ch.size();
            if (size > Integer.MAX_VALUE) {
                return null;
            }
            if (map) {
                return ch.map(FileChannel.MapMode.READ_ONLY, 0, size);
            }
            ByteBuffer buf = ByteBuffer.allocate((int) size);
            while (buf.hasRemaining() && ch.read(buf) >= 0) {
                // reads the whole file
            }
            buf.flip();
            return buf;
        }
    }
}
