/*
 * Multimap from keys to lists of values held entirely in memory, with a running count of added
 * tuples. Like the other in-memory helpers, it enlists in the DisposableHolder when built and
 * unregisters on dispose, while reset clears the data but keeps the registration.
 */
package com.garnolor.nme.io.memory;

import com.garnolor.dqc.commons.util.MultiHashMap;
import com.garnolor.nme.core.model.batch.INmeHasher;
import com.garnolor.nme.io.DisposableHolder;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Implementation of the hash map where keys and values are always in memory.
 * Should not be used for hashing of larger data sets!
 */
public class NmeInMemoryHasher<K,V> implements INmeHasher<K, V> {

    private final MultiHashMap<K, V> map = new MultiHashMap<K, V>();
    private final DisposableHolder disposableHolder;
    /**
     * Counts tuples, not distinct keys: two values added under one key give a size of 2.
     */
    private int size;


    public NmeInMemoryHasher(DisposableHolder disposableHolder) {
        this.disposableHolder = disposableHolder;
        disposableHolder.enlist(this);
    }

    @Override
    public void addTuple(K key, V value) {
        map.put(key, value);

        size++;
    }

    @Override
    public void dispose() {
        map.clear();
        size = 0;
        disposableHolder.unregister(this);
    }

    @Override
    public Iterable<V> getAll(K key) {
        List<V> list = map.get(key);
        if (list != null) {
            return list;
        } else {
            // An unknown key yields an empty iterable rather than null, so callers can loop over
            // the result without a null check.
            return Collections.emptyList();
        }
    }

    @Override
    public V getFirst(K key) {
        return map.getFirst(key);
    }

    @Override
    public void reset() {
        map.clear();
        size = 0;
    }

    public int getSize() {
        return size;
    }

    public Iterable<Map.Entry<K, V>> getData() {
        return map.entries();
    }
}
