/*
 * Writes records one after another into a file through a serializer, then replays them through an
 * iterator. The constructor opens the file for writing, each write serializes one record and bumps
 * the counter, and close flushes and releases the stream. openReader works only once the writer is
 * closed and hands the iterator the record count. The iterator reads exactly that many records
 * back and closes its stream as soon as hasNext sees the end.
 */
package com.garnolor.nme.tool.perf;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.dqc.io.commons.FsUtil;
import com.garnolor.nme.core.NmeException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

public class NmeFileStorage<T> {
    private final ISerializer<T> ser;
    /**
     * Number of records written; the iterator stops after this many and does not look for end of
     * file.
     */
    private long count = 0;
    private boolean reading;
    private File dataFile;
    private OutputStream os;

    public NmeFileStorage(File dataFile, ISerializer<T> ser) throws IOException {
        this.dataFile = dataFile;
        this.ser = ser;
        this.os = new BufferedOutputStream(new FileOutputStream(dataFile));
    }

    public NmeFileIterator<T> openReader() throws IOException {
        // os is null only after close or dispose, so a reader never sees a file still being
        // written.
        if (os != null) {
            throw new IllegalStateException("Writer must be closed before retrieving a reader");
        }
        return new NmeFileIterator<T>(dataFile, ser, count);
    }

    public void close() throws NmeException {
        if (os != null) {
            try {
                os.flush();
                os.close();
                os = null;
            }
            catch (IOException e) {
                throw new NmeException(e);
            }
        }
    }

    /**
     * Closes the writer without the explicit flush that close() does first.
     */
    public void dispose() throws NmeException {
        if (os != null) {
            try {
                os.close();
                os = null;
            }
            catch (IOException e) {
                throw new NmeException(e);
            }
        }
    }

    public void write(T data) throws IOException {
        if (reading) {
            throw new IllegalStateException("Cannot write additional data after iterator has been retrieved. Call reset()");
        }

        // Each record is written with no separator, so reading back depends on the same serializer
        // knowing each record's length.
        ser.serialize(data, os);
        count++;
    }

    public long size() {
        return count;
    }

    /**
     * Returns itself as its Iterable, so a for-each loop can use it, but only once, since the
     * position is never reset.
     */
    public static class NmeFileIterator<T> implements Iterator<T>, Iterable<T> {
        private final ISerializer<T> ser;
        private final long count;
        private long pos = 0;
        private InputStream is;

        public NmeFileIterator(File file, ISerializer<T> ser, long count) throws IOException {
            this.is = new BufferedInputStream(new FileInputStream(file));
            this.ser = ser;
            this.count = count;
        }

        public void dispose() {
            if (is != null) {
                FsUtil.safeClose(is);
                is = null;
            }
        }

        @Override
        public boolean hasNext() {
            // The stream is closed when the count is reached; with a count of 0 the first hasNext
            // call closes it straight away.
            if (pos < count) {
                return true;
            }
            else {
                dispose();
                return false;
            }
        }

        @Override
        public T next() {
            AssertUtil.assertTrue(pos < count, "Reading from an exhausted iterator");
            // The position advances before reading, so a failed read still counts as one record
            // consumed.
            pos++;
            try {
                return ser.deserialize(is);
            }
            catch (IOException e) {
                // Iterator.next cannot throw checked exceptions, so read failures are wrapped in
                // an unchecked one.
                throw new WrappingRuntimeException(e);
            }
        }

        @Override
        public void remove() {
            throw new IllegalStateException("unimplemented method.");
        }

        @Override
        public Iterator<T> iterator() {
            return this;
        }
    }
}
