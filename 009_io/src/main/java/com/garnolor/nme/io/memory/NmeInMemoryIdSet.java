/*
 * ID set that rejects duplicates at insertion time, backed by a HashSet. Query interfaces read
 * this same live set, so IDs added after a query is created are still visible through it.
 * Disposing a query does nothing, while disposing the set clears it and unregisters it from the
 * DisposableHolder.
 */
package com.garnolor.nme.io.memory;

import com.garnolor.nme.core.model.batch.INmeIdSet;
import com.garnolor.nme.io.DisposableHolder;

import java.util.HashSet;
import java.util.Set;

/**
 * Implementation of the ID set that relies on memory.
 * Should not be used for large datasets!
 */
public class NmeInMemoryIdSet<T> implements INmeIdSet<T> {

    private final Set<T> set = new HashSet<T>();
    private final DisposableHolder disposableHolder;

    public NmeInMemoryIdSet(DisposableHolder disposableHolder) {
        this.disposableHolder = disposableHolder;
        disposableHolder.enlist(this);
    }

    @Override
    public void add(T value) {
        // Set.add returns false when the ID is already present, so adding the same ID a second
        // time throws instead of being silently ignored.
        boolean added = set.add(value);
        if (!added) {
            throw new IllegalStateException("Duplicate ID encountered: " + value);
        }
    }

    @Override
    public void reset() {
        set.clear();
    }

    @Override
    public INmeIdSetQuery<T> createQueryInterface() {
        return new QueryInterface();
    }

    @Override
    public long size() {
        return set.size();
    }

    @Override
    public void dispose() {
        set.clear();
        disposableHolder.unregister(this);
    }

    private class QueryInterface implements INmeIdSetQuery<T> {

        @Override
        public boolean contains(T value) {
            return set.contains(value);
        }

        @Override
        public long size() {
            return set.size();
        }

        @Override
        public void dispose() {

        }
    }
}
