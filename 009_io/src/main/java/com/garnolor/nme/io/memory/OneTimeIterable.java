/*
 * Wraps an iterator so it can drive exactly one for-each loop: the first iterator() call returns
 * this object, and any later call throws. disable() makes further hasNext and next calls throw,
 * and it disposes the wrapped source once when that source implements IDisposableHandler. Removal
 * is always rejected.
 */
package com.garnolor.nme.io.memory;

import com.garnolor.dqc.commons.shareddata.IDisposableHandler;

import java.util.Iterator;

/**
 * Implements iterable over an iterator, forcing it to be retrieved only once and supporting disabling.
 */
public class OneTimeIterable<T> implements Iterable<T>, Iterator<T> {

    private IDisposableHandler disposable;
    private final Iterator<T> delegate;
    private boolean disabled;
    private boolean iteratorRetrieved;


    public OneTimeIterable(Iterator<T> iterator) {
        this.delegate = iterator;
        if (iterator instanceof IDisposableHandler) {
            disposable = (IDisposableHandler) iterator;
        } else {
            disposable = null;
        }
    }

    public OneTimeIterable(Iterable<T> iterable) {
        // The iterator is taken at construction, but the disposable check applies to the iterable
        // itself, not to the iterator it returned.
        this.delegate = iterable.iterator();
        if (iterable instanceof IDisposableHandler) {
            disposable = (IDisposableHandler) iterable;
        } else {
            disposable = null;
        }
    }

    public void disable() throws Exception {
        // Repeat calls return early, so the underlying disposable is disposed at most once.
        if (disabled) {
            return;
        }

        disabled = true;
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }
    }

    @Override
    public boolean hasNext() {
        if (disabled) {
            throw new IllegalStateException("Iterator has been disabled");
        }
        return delegate.hasNext();
    }

    @Override
    public T next() {
        if (disabled) {
            throw new IllegalStateException("Iterator has been disabled");
        }
        return delegate.next();
    }

    @Override
    public void remove() {
        throw new IllegalStateException("Removal not supported!");
    }

    @Override
    public Iterator<T> iterator() {
        if (iteratorRetrieved) {
            throw new IllegalStateException("Iterator has been already retrieved!");
        } else {
            iteratorRetrieved = true;
            // Returning this means the loop runs through this object's hasNext and next, with
            // their disabled checks, rather than through the raw delegate.
            return this;
        }
    }
}
