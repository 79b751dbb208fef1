/*
 * Collects distinct items in a HashSet, silently dropping repeats, and exposes them as a
 * single-pass iterable. The uniquer registers with the DisposableHolder on creation and
 * unregisters on dispose.
 */
package com.garnolor.nme.io.memory;

import com.garnolor.nme.core.model.batch.INmeUniquer;
import com.garnolor.nme.io.DisposableHolder;

import java.util.HashSet;
import java.util.Set;

/**
 * In-memory implementation of the uniquer.
 *
 * @param <T> type pf the keys
 */
public class NmeInMemoryUniquer<T> implements INmeUniquer<T> {

    private final Set<T> uniqSet = new HashSet<T>();
    private final DisposableHolder disposableHolder;

    public NmeInMemoryUniquer(DisposableHolder disposableHolder) {
        this.disposableHolder = disposableHolder;
        disposableHolder.enlist(this);
    }

    @Override
    public void addItem(T item) {
        uniqSet.add(item);
    }

    @Override
    public int getDistinctItemCount() {
        return uniqSet.size();
    }

    @Override
    public void dispose() {
        uniqSet.clear();
        disposableHolder.unregister(this);
    }

    @Override
    public void reset() {
        uniqSet.clear();
    }

    @Override
    public Iterable<T> getDistinctItems() {
        // The wrapper allows one iterator() call; adding items while it is being walked makes the
        // HashSet iterator fail with a ConcurrentModificationException.
        return  new OneTimeIterable<T>(uniqSet.iterator());
    }

}
