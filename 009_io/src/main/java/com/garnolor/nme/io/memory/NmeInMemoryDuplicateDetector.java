/*
 * Detects repeated items by keeping every distinct item in a HashSet, recording a repeat as the
 * detected duplicate instead of throwing. The detector enlists itself with the DisposableHolder
 * when constructed and unregisters when disposed, so an instance left undisposed is disposed by
 * the holder at the end of the run. reset clears both the items and the recorded duplicate but
 * keeps the registration.
 */
package com.garnolor.nme.io.memory;

import com.garnolor.nme.core.model.batch.INmeDuplicateDetector;
import com.garnolor.nme.io.DisposableHolder;

import java.util.HashSet;
import java.util.Set;

/**
 * Implementation of the duplicate detector for situations that can easily fit into memory.
 * Should not be used for large datasets!
 */
public class NmeInMemoryDuplicateDetector<T> implements INmeDuplicateDetector<T> {

    private final DisposableHolder disposableHolder;
    private final Set<T> items = new HashSet<T>();
    /**
     * Holds only the most recent repeat, so a later duplicate overwrites an earlier one; null
     * means no repeat since construction or the last reset.
     */
    private T duplicate;

    public NmeInMemoryDuplicateDetector(DisposableHolder disposableHolder) {
        this.disposableHolder = disposableHolder;
        disposableHolder.enlist(this);
    }

    @Override
    public void addItem(T item) {
        if (item==null) {
            throw new IllegalStateException("Null item passed in!");
        }
        if (items.contains(item)) {
            duplicate = item;
        } else {
            items.add(item);
        }
    }

    @Override
    public void dispose() {
        reset();
        disposableHolder.unregister(this);
    }

    @Override
    public T getDetectedDuplicate() {
        return duplicate;
    }

    @Override
    public boolean hasDuplicates() {
        return duplicate!=null;
    }

    @Override
    public void reset() {
        duplicate = null;
        items.clear();
    }
}
