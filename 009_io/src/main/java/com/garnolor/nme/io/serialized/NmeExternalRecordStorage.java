package com.garnolor.nme.io.serialized;

import com.garnolor.dqc.commons.fs.ITemporaryFile;
import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.commons.shareddata.IDisposableHandler;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.dqc.io.commons.FsUtil;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.batch.INmeRecordStorage;
import com.garnolor.nme.core.params.NmeRuntimeParameters;
import com.garnolor.nme.io.DisposableHolder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Implementation of record storage that is using an internal cache and an external file. This is internal memory
 * efficient implementation, which stores records to a temporary file when they cannot fit to the memory cache.
 *
 * @param <T> data type
 */
public class NmeExternalRecordStorage<T> implements INmeRecordStorage<T> {

    /**
     * Number of elements to be hold in a memory.
     */
    private static final Integer MEM_SIZE = NmeRuntimeParameters.IO_STORAGE_MEM_SIZE;
    
    /**
     * Specifies whether compression should be used
     */
    private static final boolean COMPRESS = NmeRuntimeParameters.IO_STORAGE_COMPRESS;

    private final DisposableHolder disposableHolder;

    /**
     * Backing file.
     */
    private ITemporaryFile tempFile;

    /**
     * File storage for records that did not fit to the cache
     */
    private FileStorage<T> fileStorage;

    /**
     * Cache of records in the memory
     */
    private List<T> memData = new ArrayList<T>();

    /**
     * Maximum size of cache, in records
     */
    private int maxMemData = MEM_SIZE;

    /**
     * Set of readers. We need to try to prevent conflicting use of iterables.
     */
    private Set<ReaderIterator<T>> readers = new HashSet<ReaderIterator<T>>();

    private boolean reading;
    private final ISerializer<T> serializer;

    public NmeExternalRecordStorage(DisposableHolder disposableHolder, ISerializer<T> serializer) {
        this.serializer = serializer;
        // The serializer is checked before the holder is touched, so a failed construction leaves
        // nothing enlisted.
        AssertUtil.assertNotNull(serializer, "No serializer!");
        this.disposableHolder = disposableHolder;
        this.disposableHolder.enlist(this);
    }

    @Override
    public void addRecord(T rec) throws NmeException {
        if (reading) {
            throw new IllegalStateException("reset() must be called before writing can be restarted");
        }
        // Records fill the memory cache first; once the file is in use every later record goes to
        // the file, which keeps cached records ahead of file records in reading order.
        if (fileStorage == null && memData.size() < maxMemData) {
            memData.add(rec);
        } else {
            try {
                ensureFileStorage();
                fileStorage.write(rec);
            } catch (IOException e) {
                throw new NmeException(e);
            }
        }
    }

    private void ensureFileStorage() throws IOException {
        if (fileStorage != null) {
            return;
        }
        // The temporary file is created once and kept across reset(); each new FileStorage
        // overwrites it.
        if (tempFile == null) {
            tempFile = disposableHolder.getTempFileProvider().createTemporaryFile();
        }
        fileStorage = new FileStorage<T>(tempFile.getFile(), this.serializer);
    }

    @Override
    public synchronized void dispose() throws NmeException {
        try {
            // Open readers are disabled first so their file streams are closed before the file is
            // released.
            disableReaders();
            memData.clear();
            if (fileStorage != null) {
                fileStorage.dispose();
            }
        } finally {
            if (tempFile != null) {
                tempFile.release();
            }
            disposableHolder.unregister(this);
        }
    }

    @Override
    public synchronized void reset() throws NmeException {
        // Readers created before this call are disabled and fail on their next use.
        reading = false;
        disableReaders();
        memData.clear();
        if (fileStorage != null) {
            fileStorage.dispose();
            fileStorage = null;
        }
    }

    private void disableReaders() {
        // A copy is iterated so the loop does not walk the live set while readers are disposed.
        for (ReaderIterator<T> it : new ArrayList<ReaderIterator<T>>(readers)) {
            it.dispose();
        }
    }

    @Override
    public synchronized Iterable<T> createReader() throws NmeException {
        // The first reader ends the write phase and closes the writer so the file is complete
        // before it is read; later readers skip this.
        if (!reading) {
            reading = true;
            if (fileStorage != null) {
                fileStorage.close();
            }
        }
        FileIterator<T> fileIter = null;
        if (fileStorage != null) {
            try {
                fileIter = fileStorage.openReader();
            } catch (IOException e) {
                throw new NmeException(e);
            }
        }
        // Several readers may be open together; each walks the cache first and then its own file
        // stream.
        ReaderIterator<T> ret = new ReaderIterator<T>(memData.iterator(), fileIter);
        readers.add(ret);

        return ret;
    }

    @Override
    public long getSize() {
        // The count is the cache size plus the records written to the file.
        long size = memData.size();
        if (fileStorage != null) {
            size += fileStorage.size();
        }
        return size;
    }

    /**
     * Iterable that keeps track about the storage.
     *
     * @param <T> data type
     */
    private static class ReaderIterator<T> implements Iterator<T>, Iterable<T>, IDisposableHandler {
        /**
         * True when the object has been disabled.
         */
        private boolean disabled;

        /**
         * True when the underlying iterator has been retrieved.
         */
        private boolean iteratorRetrieved;

        /**
         * Iterator for the internal buffered data.
         */
        private final Iterator<T> memIter;

        /**
         * File iterator - allows to read from the file sequentially.
         */
        private final FileIterator<T> fileIter;

        /**
         * Creates a reader over the memory data followed by the file data.
         */
        public ReaderIterator(Iterator<T> memIter, FileIterator<T> fileIter) {
            this.memIter = memIter;
            this.fileIter = fileIter;
        }

        /**
         * Disable this reader iterator.
         */
        @Override
        public void dispose() {
            this.disabled = true;
            if (fileIter != null) {
                fileIter.dispose();
            }
        }

        @Override
        public Iterator<T> iterator() {
            // A reader can be iterated only once because it is its own iterator.
            if (iteratorRetrieved) {
                throw new IllegalStateException("Iterator has been already retrieved.");
            }

            this.iteratorRetrieved = true;
            return this;
        }

        @Override
        public boolean hasNext() {
            if (this.disabled) {
                throw new IllegalStateException("this iterator was disabled");
            }

            if (memIter.hasNext()) {
                return true;
            }
            // Without a file only the memory records are returned.
            return fileIter != null && fileIter.hasNext();
        }

        @Override
        public T next() {
            if (this.disabled) {
                throw new IllegalStateException("this iterator was disabled");
            }

            if (memIter.hasNext()) {
                return memIter.next();
            }
            if (fileIter != null && fileIter.hasNext()) {
                return fileIter.next();
            }
            throw new IllegalStateException("Called next() on an empty itereator");
        }

        @Override
        public void remove() {
            throw new IllegalStateException("unimplemented method.");
        }
    }

    /**
     * Implementation of file storage.
     *
     * @param <T> record type
     */
    private static class FileStorage<T> {
        /**
         * Item serializer.
         */
        private final ISerializer<T> ser;
        /**
         * Number of elements in the backed file.
         */
        private long count = 0;
        /**
         * True when iterator has been retrieved. Writing is no longer allowed.
         */
        private boolean reading;
        /**
         * Backing data file.
         */
        private File dataFile;
        /**
         * Output stream with serialized data.
         */
        private OutputStream os;

        public FileStorage(File dataFile, ISerializer<T> ser) throws IOException {
            this.dataFile = dataFile;
            this.ser = ser;
            // With compression on, the deflater wraps the buffered stream, so compressed bytes are
            // buffered before reaching the file.
            os = new BufferedOutputStream(new FileOutputStream(dataFile));
            if(COMPRESS) {
                os = new DeflaterOutputStream(os);
            }
        }

        /**
         * Creates a reader over the written data. The writer must be closed first.
         *
         * @return new file reader
         * @throws IOException IO exception during opening the file
         */
        public FileIterator<T> openReader() throws IOException {
            // A null stream means close() was called, so every record is already on disk.
            if (os != null) {
                throw new IllegalStateException("Writer must be closed before retrieving a reader");
            }
            // The record count is passed along because the stream itself does not mark where
            // records end.
            return new FileIterator<T>(dataFile, ser, count);
        }

        public void close() throws NmeException {
            if (os != null) {
                try {
                    // Flushing before closing writes out buffered and compressed bytes.
                    os.flush();
                    os.close();
                    os = null;
                } catch (IOException e) {
                    throw new NmeException(e);
                }
            }
        }

        public void dispose() throws NmeException {
            if (os != null) {
                try {
                    os.close();
                    os = null;
                } catch (IOException e) {
                    throw new NmeException(e);
                }
            }
        }

        public void write(T data) throws IOException {
            if (reading) {
                throw new IllegalStateException("Cannot write additional data after iterator has been retrieved. Call reset()");
            }
            ser.serialize(data, os);
            ++count;
        }

        public long size() {
            return count;
        }
    }

    /**
     * Specialized iterator that reads from the file.
     *
     * @param <T> tuple type
     */
    private static class FileIterator<T> implements Iterator<T> {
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

        public FileIterator(File file, ISerializer<T> ser, long count) throws IOException {
            this.is = new BufferedInputStream(new FileInputStream(file));
            this.ser = ser;
            this.count = count;
            // The inflater must match the compression setting used when the file was written.
            if(COMPRESS) {
                is = new InflaterInputStream(is);
            }
        }

        public void dispose() {
            if (is != null) {
                FsUtil.safeClose(is);
                is = null;
            }
        }

        @Override
        public boolean hasNext() {
            // Once every record is read the stream is closed, so a fully read iterator holds no
            // open file.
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
                // Iterator.next() cannot throw IOException, so it is wrapped as a runtime
                // exception.
                throw new WrappingRuntimeException(e);
            }
        }

        @Override
        public void remove() {
            throw new IllegalStateException("unimplemented method.");
        }
    }

}
