/*
 * Disk-backed multimap that works in two phases. In the first phase, addTuple streams key/value
 * pairs into a table build worker. The first getAll or getFirst then writes the table into a
 * temporary file and opens a lookup over it, after which writes are refused until reset closes the
 * lookup and drops any worker. The temporary file is created in the constructor, reused across
 * resets and released only by dispose, which also unregisters from the DisposableHolder.
 */
package com.garnolor.nme.io.serialized;

import com.garnolor.dqc.commons.fs.ITemporaryFile;
import com.garnolor.dqc.commons.properties.DefaultPerformanceSettings;
import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.commons.util.ExceptionUtil;
import com.garnolor.dqc.commons.util.compare.ComparableComparator;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.dqc.io.storage.FileBufferProvider;
import com.garnolor.dqc.tasks.common.data.table.DataStrategyFlexDir;
import com.garnolor.dqc.tasks.common.data.table.GenericTableBuildWorker;
import com.garnolor.dqc.tasks.common.data.table.GenericTableLookup;
import com.garnolor.dqc.tasks.common.data.table.IDataStrategy;
import com.garnolor.dqc.tasks.common.data.table.ILookupStrategy;
import com.garnolor.dqc.tasks.common.data.table.ISeekInfo;
import com.garnolor.dqc.tasks.common.data.table.MPHashLookupStrategy;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.NmeExecutionException;
import com.garnolor.nme.core.model.batch.INmeHasher;
import com.garnolor.nme.io.DisposableHolder;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Implementation of the hash map where keys and values are stored on disk but are available
 * for a fast sequential access.
 */
public class NmeExternalHasher<K,V> implements INmeHasher<K, V> {

    private static final String FILE_SIGNATURE = "HASH";

    private final DisposableHolder disposableHolder;
    private ITemporaryFile tempFile;
    private GenericTableBuildWorker<K, V> buildWorker;
    /**
     * Volatile because ensureLookup reads it outside the lock; it is assigned only after the build
     * and the mapping check have both succeeded.
     */
    private volatile GenericTableLookup<K, V> lookup;
    /**
     * Set when a lookup build starts; while it is true, addTuple throws until reset clears it.
     */
    private boolean reading;
    // Stores serializer objects such that they can be reloaded in the build worker
    private final ISerializer<K> keySerializer;
    private final ISerializer<V> valueSerializer;

    public NmeExternalHasher(DisposableHolder enlistener, ISerializer<K> keySerializer, ISerializer<V> valueSerializer) throws NmeException {
        this.keySerializer = keySerializer;
        this.valueSerializer = valueSerializer;
        try {
            // If the file cannot be created, the constructor throws before enlisting, so the
            // holder never sees this instance.
            tempFile = enlistener.getTempFileProvider().createTemporaryFile();
        } catch (IOException e) {
            throw new NmeException(e);
        }
        disposableHolder = enlistener;
        enlistener.enlist(this);
    }

    /**
     * Creates the worker with ComparableComparator for key ordering, the multi-hash lookup
     * strategy, the flex-dir data strategy and the stored serializers.
     */
    private void createBuilder() {
        if (buildWorker!=null) {
            throw new IllegalStateException("builder already exists");
        }
        ILookupStrategy<K>[] lookupStrategies = new ILookupStrategy[] {MPHashLookupStrategy.INSTANCE};
        IDataStrategy<K, V> stg = DataStrategyFlexDir.INSTANCE;
        Comparator<K> comp = ComparableComparator.INSTANCE;
        buildWorker = new GenericTableBuildWorker(comp, stg, lookupStrategies,
                keySerializer, valueSerializer, false, DefaultPerformanceSettings.INSTANCE, disposableHolder.getTempFileProvider());
    }

    @Override
    public void addTuple(K key, V value) throws NmeException {
        try {
            if (reading) {
                throw new IllegalStateException("reset() must be called before writing can be re-initiated");
            }
            if (buildWorker==null) {
                // Lazy creation also covers the first write after a reset, because reset nulls the
                // worker.
                createBuilder();
            }
            buildWorker.addEntry(key, value);
        } catch (IOException e) {
            throw new NmeException(e);
        }
    }

    @Override
    public void dispose() {
        reset();
        tempFile.release();
        disposableHolder.unregister(this);
    }

    @Override
    public Iterable<V> getAll(K key) throws NmeException {
        // reads stored data
        ensureLookup();
        try {
            ISeekInfo<K,V> seek = lookup.seek(key);
            long count = seek.getRecordsCount();
            // A key with no records gets an empty list, so no seek-backed iterable is created for
            // a miss.
            if (count == 0) {
                return Collections.emptyList();
            } else {
                return new ValueIterable(seek);
            }
        } catch (IOException e) {
            throw new NmeException(e);
        }
    }

    @Override
    public V getFirst(K key) throws NmeException {
        ensureLookup();
        try {
            ISeekInfo<K,V> seek = lookup.seek(key);
            if (seek.getRecordsCount()==0) {
                return null;
            }
            Iterator<V> it = seek.getRecordIterator();
            if (!it.hasNext()) {
                return null;
            }
            return it.next();
        } catch (IOException e) {
            throw new NmeException(e);
        }
    }

    /**
     * Double-checked locking: the read of the volatile field skips the lock once the lookup
     * exists, and the second check under the lock keeps two threads from building it twice.
     */
    private void ensureLookup() throws NmeException {
        if (lookup!=null) {
            return;
        }
        synchronized (this) {
            if (lookup==null) {
                buildLookup();
            }
        }
    }

    /**
     * Ends the write phase: the worker writes its table into the temporary file and is discarded,
     * then a lookup is opened on that same file. Any failure, including a failed mapping check, is
     * rethrown wrapped in NmeException.
     */
    private void buildLookup() throws NmeException {
        synchronized (this) {
            try {
                if (buildWorker==null) {
                    createBuilder();
                }
                reading = true;
                buildWorker.build(tempFile.getFile(), FILE_SIGNATURE);
                // Clearing the worker after the build means reset does not dispose it, and a later
                // write starts a new one.
                buildWorker = null;
                GenericTableLookup<K,V> lkp = new GenericTableLookup<K, V> (keySerializer,
                        valueSerializer, new FileBufferProvider(tempFile.getFile()), true, null);
                // try to memory map elements or fail
                if (lkp.getMemoryMappingLevel() < 3) {
                    // Below mapping level 3, the opened lookup is closed before the error is
                    // thrown. A failure while closing is only printed, so the mapping error is the
                    // one reported.
                    try {
                        lkp.close();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    throw new NmeExecutionException("Hash lookup could not be mapped into memory!");
                }
                lookup = lkp;
            } catch (Throwable e) {
                throw new NmeException(e);
            }
        }
    }

    @Override
    public void reset() {
        // Clearing the flag re-enables addTuple; the temporary file is kept for the next build.
        reading = false;
        if (lookup!=null) {
            try {
                lookup.close();
            } catch (Exception e) {
                // very unlike
                e.printStackTrace();
            }
            lookup = null;
        }
        if (buildWorker!=null) {
            try {
                buildWorker.dispose();
            } catch (IOException e) {
                // very unlike
                e.printStackTrace();
            }
            buildWorker = null;
        }
    }

    /**
     * Fetches the record iterator only when iteration starts. Because Iterable.iterator cannot
     * throw checked exceptions, its IOException is converted into an unchecked
     * WrappingRuntimeException.
     */
    private class ValueIterable implements Iterable<V> {

        private final ISeekInfo<K, V> seek;

        public ValueIterable(ISeekInfo<K, V> seek) {
            this.seek = seek;
        }

        @Override
        public Iterator<V> iterator() {
            try {
                return seek.getRecordIterator();
            } catch (IOException e) {
                throw new WrappingRuntimeException("Failed to retrieve seek iterator: " + ExceptionUtil.getExceptionMessage(e), e);
            }
        }
    }

}
