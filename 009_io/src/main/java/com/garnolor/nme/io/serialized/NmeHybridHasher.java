/*
 * Stores key/value tuples in an in-memory hasher until a fixed count is reached, then moves them
 * all into an external hasher built from the given serializers, and from then on sends every later
 * tuple and lookup there. Only one backing store is live at a time: a non-null ext marks the
 * spilled state, and numItems counts tuples across both.
 */
package com.garnolor.nme.io.serialized;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.batch.INmeHasher;
import com.garnolor.nme.io.DisposableHolder;
import com.garnolor.nme.io.memory.NmeInMemoryHasher;

import java.util.Map;

/**
 * Hybrid hasher that keeps data in the memory unless they overflow the threshold.
 *
 * @param <K> key type
 * @param <V> value type
 */
public class NmeHybridHasher<K, V> implements INmeHasher<K, V> {

    /**
     * Maximum number of records to be kept in the memory.
     */
    private static final int MAX_MEM_SIZE = 10500;

    private final ISerializer<K> keySerializer;

    private final ISerializer<V> valueSerializer;

    private final DisposableHolder disposableHolder;

    private NmeExternalHasher<K, V> ext;

    private NmeInMemoryHasher<K, V> mem;

    private final long maxMemSize = MAX_MEM_SIZE;

    private long numItems;

    public NmeHybridHasher(DisposableHolder disposableHolder,
            ISerializer<K> keySerializer, ISerializer<V> valueSerializer) {
        this.disposableHolder = disposableHolder;
        this.keySerializer = keySerializer;
        this.valueSerializer = valueSerializer;

        this.mem = new NmeInMemoryHasher<K, V>(disposableHolder);
    }

    @Override
    public void addTuple(K key, V value) throws NmeException {

        if (ext != null) {
            ext.addTuple(key, value);
        } else if (numItems < maxMemSize) {
            mem.addTuple(key, value);
        } else {
            ext = new NmeExternalHasher<K, V>(disposableHolder, keySerializer, valueSerializer);
            for (Map.Entry<K, V> ent : mem.getData()) {
                ext.addTuple(ent.getKey(), ent.getValue());
            }
            mem.reset();
            ext.addTuple(key, value);
        }
        ++numItems;
    }

    @Override
    public void dispose() {
        if (ext != null) {
            ext.dispose();
            ext = null;
        }
        numItems = 0;
        mem.dispose();
    }

    @Override
    public Iterable<V> getAll(K key) throws NmeException {
        // Lookups follow the active store, so after a spill the memory store is empty and is never
        // consulted.
        if (ext != null) {
            return ext.getAll(key);
        } else {
            return mem.getAll(key);
        }
    }

    @Override
    public V getFirst(K key) throws NmeException {
        if (ext != null) {
            return ext.getFirst(key);
        } else {
            return mem.getFirst(key);
        }
    }

    @Override
    public void reset() {
        // Dropping ext puts the hasher back in memory mode, so later adds start filling memory
        // again from a count of zero.
        if (ext != null) {
            ext.dispose();
            ext = null;
        }
        mem.reset();
        numItems = 0;
    }
}
