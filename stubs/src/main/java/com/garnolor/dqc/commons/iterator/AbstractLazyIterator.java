// Stand-in for the host's AbstractLazyIterator: an iterator (and an iterable of itself, for one
// pass) whose elements are loaded one ahead by loadNextElement(); a null from it ends the iteration.
package com.garnolor.dqc.commons.iterator;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterator that loads its elements lazily.
 */
public abstract class AbstractLazyIterator<T> implements Iterator<T>, Iterable<T> {

    private T next;

    private boolean loaded;

    /**
     * Loads the next element; null when there is none.
     */
    protected abstract T loadNextElement();

    @Override
    public boolean hasNext() {
        if (!this.loaded) {
            this.next = loadNextElement();
            this.loaded = true;
        }
        return this.next != null;
    }

    @Override
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        this.loaded = false;
        T ret = this.next;
        this.next = null;
        return ret;
    }

    @Override
    public Iterator<T> iterator() {
        return this;
    }
}
