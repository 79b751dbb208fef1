package com.garnolor.nme.io.memory;

import com.garnolor.nme.core.INmeDisposableIterable;

import java.util.Iterator;
import java.util.List;

/**
 * Disposable iterable over a list held in memory; disposing has nothing to release.
 *
 * @param <T> type of the items
 */
public class NmeInMemoryDisposableIterable<T> implements INmeDisposableIterable<T> {

    private final List<T> items;

    /**
     * The list is held, not copied, so changes to it show in later iterations; each call to
     * iterator starts from the beginning.
     */
    public NmeInMemoryDisposableIterable(List<T> items) {
        this.items = items;
    }

    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }

    @Override
    public void dispose() {
    }
}
