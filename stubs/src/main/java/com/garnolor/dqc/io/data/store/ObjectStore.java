// Stand-in for the host's ObjectStore: keeps the first objects in memory and appends the rest to a temporary file.
package com.garnolor.dqc.io.data.store;

import com.garnolor.dqc.commons.fs.ITemporaryFile;
import com.garnolor.dqc.commons.fs.ITemporaryFileProvider;
import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.io.commons.FsUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Object store bounded in memory: past {@code inMemory} objects the others go to disk.
 */
public class ObjectStore<T> implements IObjectStore<T> {

    private final int inMemory;
    private final ISerializer<T> serializer;
    private final ITemporaryFileProvider fileProvider;

    private final List<T> memory = new ArrayList<>();
    private ITemporaryFile file;
    private long fileCount;
    private OutputStream out;

    private int memPos;
    private long filePos;
    private InputStream in;

    public ObjectStore(int inMemory, ISerializer<T> serializer, ITemporaryFileProvider fileProvider) {
        this.inMemory = inMemory;
        this.serializer = serializer;
        this.fileProvider = fileProvider;
    }

    @Override
    public void write(T object) throws IOException {
        if (object == null) {
            throw new IllegalArgumentException("ObjectStore cannot hold null");
        }
        if (file == null && memory.size() < inMemory) {
            memory.add(object);
            return;
        }
        if (out == null) {
            if (file == null) {
                file = fileProvider.createTemporaryFile();
            }
            out = new BufferedOutputStream(new FileOutputStream(file.getFile(), true));
        }
        serializer.serialize(object, out);
        fileCount++;
    }

    @Override
    public T read() throws IOException {
        if (memPos < memory.size()) {
            return memory.get(memPos++);
        }
        if (filePos >= fileCount) {
            return null;
        }
        if (out != null) {
            out.flush();
        }
        if (in == null) {
            in = new BufferedInputStream(new FileInputStream(file.getFile()));
            for (long skip = 0; skip < filePos; skip++) {
                serializer.deserialize(in);
            }
        }
        filePos++;
        return serializer.deserialize(in);
    }

    @Override
    public void rewind() throws IOException {
        if (out != null) {
            out.close();
            out = null;
        }
        FsUtil.safeClose(in);
        in = null;
        memPos = 0;
        filePos = 0;
    }

    @Override
    public void reset() throws IOException {
        rewind();
        memory.clear();
        fileCount = 0;
        if (file != null) {
            file.release();
            file = null;
        }
    }

    @Override
    public void close() throws IOException {
        reset();
    }

    @Override
    public long size() {
        return memory.size() + fileCount;
    }
}
