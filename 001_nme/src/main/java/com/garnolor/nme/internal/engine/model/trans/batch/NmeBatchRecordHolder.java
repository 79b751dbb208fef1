/*
 * Keeps a list of batch records in two swapping buffers, each made of a record storage and an id
 * set, so a writer can fill one buffer while readers go through the other. openWriter clears the
 * writer buffer and returns a writer that appends records and their ids. Closing that writer swaps
 * the buffers, disables every open reader, clears the buffer that just went out of use and, when
 * configured, rejects duplicate ids in the new data. Readers are tracked in a set synchronized on
 * itself so that a swap or dispose can cut them off. Opening a new writer disables any writer
 * still open.
 */
package com.garnolor.nme.internal.engine.model.trans.batch;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.batch.INmeBatchRecordBase;
import com.garnolor.nme.core.model.batch.INmeDuplicateDetector;
import com.garnolor.nme.core.model.batch.INmeIdSet;
import com.garnolor.nme.core.model.batch.INmeRecordHolder;
import com.garnolor.nme.core.model.batch.INmeRecordStorage;
import com.garnolor.nme.core.params.NmeRuntimeParameters;
import com.garnolor.nme.io.DisposableHolder;
import com.garnolor.nme.io.memory.NmeInMemoryDuplicateDetector;
import com.garnolor.nme.io.memory.OneTimeIterable;
import com.garnolor.nme.io.serialized.NmeExternalIdSet;
import com.garnolor.nme.io.serialized.NmeExternalRecordStorage;
import com.garnolor.nme.util.NmeLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Container for record list with buffering support. Allows readers and writer to separate in time.
 * <pre>
 * Writer phase: {@link #openWriter()}, {@link INmeRecordHolder.INmeRecordWriter#addRecord(INmeBatchRecordBase)}, {@link INmeRecordHolder.INmeRecordWriter#close()}
 * Reading phase: {@link #openReader()}, {@link #getRecordCount()}, {@link #getActiveIdList()} 
 * </pre>
 */
public class NmeBatchRecordHolder<T extends INmeBatchRecordBase> implements INmeExtRecordHolder<T> {


    /**
     * Check for duplicates on closing of writer. 
     *
     * @see NmeRuntimeParameters#IO_STORAGE_CHECK_DUPLICATES
     */
    private static final boolean CHECK_DUPL = NmeRuntimeParameters.IO_STORAGE_CHECK_DUPLICATES;

    /**
     * Passed to every storage, id set and duplicate detector this holder creates.
     */
    private final DisposableHolder disposableHolder;

    /**
     * The buffer that readers and getRecordCount see; it changes only when a writer closes.
     */
    private INmeRecordStorage<T> activeRecordStorage;

    /**
     * The buffer the current writer fills; it is reset on openWriter and after each swap.
     */
    private INmeRecordStorage<T> recordWriterStorage;

    private INmeIdSet<Long> activeIdList;

    private INmeIdSet<Long> recordWriterIdList;

    /**
     * The open writer, or null once it has closed.
     */
    private WriterWrapper writer;

    /**
     * Open readers; every access to this set is synchronized on the set itself.
     */
    private final Set<ReaderWrapper> readers = new HashSet<>();

    public NmeBatchRecordHolder(DisposableHolder holder, ISerializer<T> serializer) {
        this.disposableHolder = holder;
        this.activeRecordStorage = new NmeExternalRecordStorage<T>(holder, serializer);
        this.recordWriterStorage = new NmeExternalRecordStorage<T>(holder, serializer);
        ISerializer<Long> ser = EntityColumnType.LONG_INT.getSerializer();
        this.activeIdList = new NmeExternalIdSet<Long>(ser, holder);
        this.recordWriterIdList = new NmeExternalIdSet<Long>(ser, holder);
    }

    @Override
    public Iterable<T> openReader() throws NmeException {

        // The reader is bound to whichever storage is active now and is registered so a later swap
        // or dispose can disable it.
        ReaderWrapper reader = new ReaderWrapper(activeRecordStorage.createReader());
        synchronized (readers) {
            readers.add(reader);
        }
        return reader;

    }

    @Override
    public long getRecordCount() {
        return activeRecordStorage.getSize();
    }

    @Override
    public INmeRecordHolder.INmeRecordWriter<T> openWriter() throws NmeException {
        // The previous writer is disabled, so any later addRecord or close on it throws
        // IllegalStateException.
        if (writer != null)
            writer.disable();
        // Clearing the writer buffer keeps records from an abandoned writer from carrying over.
        recordWriterStorage.reset();
        recordWriterIdList.reset();
        writer = new WriterWrapper(recordWriterStorage, recordWriterIdList);
        return writer;
    }

    @Override
    public INmeIdSet.INmeIdSetQuery<Long> getActiveIdList() throws NmeException {
        return activeIdList.createQueryInterface();
    }

    @Override
    public void dispose() throws NmeException {
        // Readers are cut off before the storages under them are disposed, and all four fields are
        // nulled afterwards.
        disableReaders();
        if (activeRecordStorage != null)
            activeRecordStorage.dispose();
        if (recordWriterStorage != null)
            recordWriterStorage.dispose();
        if (activeIdList != null)
            activeIdList.dispose();
        if (recordWriterIdList != null)
            recordWriterIdList.dispose();
        activeRecordStorage = null;
        recordWriterStorage = null;
        activeIdList = null;
        recordWriterIdList = null;
    }

    private void disableReaders() {
        synchronized (readers) {
            // Iterates over a copy because each ReaderWrapper.disable removes itself from readers;
            // the nested lock on the same set is re-entrant.
            for (ReaderWrapper rdr : new ArrayList<ReaderWrapper>(readers)) {
                try {
                    rdr.disable();
                } catch (Exception e) {
                    // A reader that fails to disable is logged and does not stop the others.
                    NmeLog.warn(NmeBatchRecordHolder.class, "Failed to disable reader", e);
                }
            }
            readers.clear();
        }
    }

    private void checkForDuplicates() throws NmeException {
        // Reads the newly active storage and feeds each id to the detector; for ids 5, 7, 5 it
        // throws and names the duplicate, but by then the buffers have already been swapped.
        INmeDuplicateDetector<Long> dd = new NmeInMemoryDuplicateDetector<Long>(disposableHolder);
        try {
            for (T r : openReader()) {
                dd.addItem(r.getId());
            }
            if (dd.hasDuplicates()) {
                throw new IllegalStateException("Duplicate ID detected: " + dd.getDetectedDuplicate());
            }
        } finally {
            dd.dispose();
        }
    }

    /**
     * An iterable that is read once and then disabled; disabling it also removes it from the
     * holder's reader set.
     */
    private class ReaderWrapper extends OneTimeIterable<T> {

        private ReaderWrapper(Iterable<T> iter) {
            super(iter);
        }

        @Override
        public void disable() throws Exception {
            super.disable();
            synchronized (readers) {
                readers.remove(this);
            }
        }

    }

    private class WriterWrapper implements INmeRecordHolder.INmeRecordWriter<T> {

        private final INmeRecordStorage<T> storage;

        private final INmeIdSet<Long> idSet;

        private boolean disabled;

        public WriterWrapper(INmeRecordStorage<T> recordWriterStorage, INmeIdSet<Long> idSet) throws NmeException {
            this.storage = recordWriterStorage;
            this.idSet = idSet;
            // Starts from empty storage even if the caller did not reset it.
            storage.reset();
        }

        public void disable() {
            disabled = true;
        }

        @Override
        public void addRecord(T record) throws NmeException {
            if (disabled)
                throw new IllegalStateException("This record writer has been disabled");
            this.storage.addRecord(record);
            // Each record's id goes into the id set alongside it, so getActiveIdList can answer
            // after the swap.
            idSet.add(record.getId());
        }

        @Override
        public void close() throws NmeException {
            if (disabled)
                throw new IllegalStateException("This record writer has been disabled");
            // Marking itself disabled blocks a second close, and clearing the holder's writer
            // keeps openWriter from disabling it again.
            disabled = true;
            NmeBatchRecordHolder.this.writer = null;
            // Swapping references makes the written data visible at once, without copying.
            INmeRecordStorage<T> tmp = NmeBatchRecordHolder.this.activeRecordStorage;
            NmeBatchRecordHolder.this.activeRecordStorage = NmeBatchRecordHolder.this.recordWriterStorage;
            NmeBatchRecordHolder.this.recordWriterStorage = tmp;
            INmeIdSet<Long> tmp2 = NmeBatchRecordHolder.this.activeIdList;
            NmeBatchRecordHolder.this.activeIdList = NmeBatchRecordHolder.this.recordWriterIdList;
            NmeBatchRecordHolder.this.recordWriterIdList = tmp2;
            // Readers still bound to the old active storage are disabled before that storage is
            // reset for the next writer.
            disableReaders();
            NmeBatchRecordHolder.this.recordWriterIdList.reset();
            NmeBatchRecordHolder.this.recordWriterStorage.reset();
            // Controlled by the runtime parameter that was read once into CHECK_DUPL.
            if (CHECK_DUPL)
                checkForDuplicates();
        }

    }
}
