package com.garnolor.nme.io.serialized;

import com.garnolor.dqc.commons.serialize.ISerializer;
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
import java.util.NoSuchElementException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Utility class that allows keeping the data externally.
 */
public class NmeFileStorage {

    /**
     * Opens a writer that supports appending serializable items to a file.
     *
     * @param dataFile file to be given for storage
     * @param ser      object serializer.
     * @return writer storing the items to the file
     */
    public static<T> FileStorageWriter<T> openWriter(File dataFile, ISerializer<T> ser) throws IOException {
        // The writer overwrites the file and always compresses it.
        return new FileStorageWriter<T>(dataFile, ser);
    }

    /**
     * Opens a reader that supports accessing items stored in a file.
     *
     * @param dataFile file with the stored items
     * @param ser      object serializer.
     * @param count    number of items stored in the file
     * @return reader over the stored items
     */
    public static<T> FileStorageReader<T> openReader(File dataFile, ISerializer<T> ser, long count) throws IOException {
        // The count must equal the number of items written; the reader trusts it and does not
        // detect end of stream.
        return new FileStorageReader<T>(dataFile, ser, count);
    }

    /**
     * Implementation of file storage.
     *
     * @param <T> record type
     */
    public static class FileStorageWriter<T> {
        /**
         * Item serializer.
         */
        private final ISerializer<T> ser;

        /**
         * Output stream with serialized data.
         */
        private OutputStream os;

        public FileStorageWriter(File file, ISerializer<T> ser) throws IOException {
            // Compression is always on, unlike NmeExternalRecordStorage, so these files must be
            // read with FileStorageReader.
            os = new DeflaterOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
            this.ser = ser;
        }

        public void close() throws NmeException {
            if (os != null) {
                try {
                    // Flushing before closing writes out buffered compressed bytes, which a reader
                    // needs.
                    os.flush();
                    os.close();
                    os = null;
                } catch (IOException e) {
                    throw new NmeException(e);
                }
            }
        }

        public void write(T data) throws IOException {
            // No count is kept here; the caller must track how many items were written to open a
            // reader later.
            ser.serialize(data, os);
        }
    }

    /**
     * Specialized iterator that reads from the file.
     *
     * @param <T> tuple type
     */
    public static class FileStorageReader<T> implements Iterator<T> {
        /**
         * Tuple serializer.
         */
        private final ISerializer<T> ser;

        private final long count;

        /**
         * Number of iterated elements. When it reaches end, no more elements can be retrieved.
         */
        private long pos = 0;

        /**
         * Input stream of serialized data.
         */
        private InputStream is;

        public FileStorageReader(File file, ISerializer<T> ser, long count) throws IOException {
            this.is = new InflaterInputStream(new BufferedInputStream(new FileInputStream(file)));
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
            // The stream closes itself once every item is read.
            if (pos < count) {
                return true;
            }
            dispose();
            return false;
        }

        @Override
        public T next() {
            if (pos >= count) {
                throw new NoSuchElementException("Reading from an exhausted iterator");
            }
            // The position grows before deserializing, so a failed read still uses up that slot.
            ++pos;
            try {
                return this.ser.deserialize(is);
            } catch (IOException e) {
                throw new WrappingRuntimeException(e);
            }
        }

        @Override
        public void remove() {
            throw new IllegalStateException("unimplemented method.");
        }
    }

}
