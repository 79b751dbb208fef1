/*
 * ID set that writes each ID to an object store built on the holder's temporary file provider, and
 * checks for duplicates only when a query interface is built. createQueryInterface rewinds the
 * store, reads every ID back into a HashSet and throws on the first repeat, so a duplicate added
 * earlier surfaces there rather than in add. The set enlists with the DisposableHolder on creation
 * and unregisters on dispose.
 */
package com.garnolor.nme.io.serialized;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.io.data.store.IObjectStore;
import com.garnolor.dqc.io.data.store.ObjectStore;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.batch.INmeIdSet;
import com.garnolor.nme.io.DisposableHolder;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Default implementation of ID set using an external object map.
 */
public class NmeExternalIdSet<T> implements INmeIdSet<T> {

    private static final int IN_MEM = 10001;

    private final DisposableHolder disposableHolder;
    private final IObjectStore<T> objStore;

    public NmeExternalIdSet(ISerializer<T> uicSerializer, DisposableHolder disposableHolder) {
        objStore = new ObjectStore(IN_MEM, uicSerializer, disposableHolder.getTempFileProvider());
        this.disposableHolder = disposableHolder;
        disposableHolder.enlist(this);
    }

    @Override
    public void add(T value) throws NmeException {
        try {
            objStore.write(value);
        } catch (IOException e) {
            throw new NmeException(e);
        }
    }

    @Override
    public long size() {
        return objStore.size();
    }
    
    @Override
    public void reset() throws NmeException {
        try {
            objStore.reset();
        } catch (IOException e) {
            throw new NmeException(e);
        }
    }

    @Override
    public void dispose() {
        try {
            objStore.close();
        } catch (IOException e) {
            // very unlike
            e.printStackTrace();
        }
        disposableHolder.unregister(this);
    }

    @Override
    public synchronized INmeIdSetQuery<T> createQueryInterface() throws NmeException {
        // Each call builds a new in-memory snapshot, so IDs added afterwards are not seen by an
        // existing query, and memory use grows with the number of stored IDs.
        Set<T> set = new HashSet<T>();
        try {
            objStore.rewind();
            T item;
            // The loop treats a null returned by read as the end of the stored IDs.
            while ((item = objStore.read())!=null) {
                boolean added = set.add(item);
                if (!added) {
                    throw new IllegalStateException("Duplicate ID encountered: " + item);
                }
            }
            return new QueryInterface<T>(set);
        } catch (IOException e) {
            throw new NmeException(e);
        }
    }

    private static class QueryInterface<T> implements INmeIdSetQuery<T> {

        private final Set<T> set;

        public QueryInterface(Set<T> set) {
            this.set = set;
        }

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
            // Clears only this snapshot; the IDs in the object store are left untouched.
            set.clear();
        }
    }


}
