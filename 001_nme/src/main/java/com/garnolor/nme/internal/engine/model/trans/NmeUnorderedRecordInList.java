/*
 * Adapts an unordered in-list of source rows into one that yields converted records. Requests and
 * request counts go to the wrapped list, and matched and unmatched results are converted lazily
 * through makeRecord. Each instance enlists itself in a disposable holder when constructed and
 * unregisters on dispose, so the holder's owner can dispose any list left open.
 */
package com.garnolor.nme.internal.engine.model.trans;

import com.garnolor.dqc.commons.iterator.AbstractLazyIterator;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.batch.INmeUnorderedInList;
import com.garnolor.nme.io.DisposableHolder;

import java.util.Iterator;
import java.util.function.Function;

public abstract class NmeUnorderedRecordInList<T, S> implements INmeUnorderedInList<T> {

    private final INmeUnorderedInList<S> inL;
    private final DisposableHolder disposableHolder;

    public NmeUnorderedRecordInList(INmeUnorderedInList<S> inL, DisposableHolder disposableHolder) {
        this.inL = inL;
        this.disposableHolder = disposableHolder;
        // Enlisting happens in the constructor, so every created list is tracked from the start.
        disposableHolder.enlist(this);
    }

    protected abstract T makeRecord(S source);

    @Override
    public void addRequest(Object key) throws NmeException {
        inL.addRequest(key);
    }

    @Override
    public void dispose() throws NmeException {
        // The inner list is disposed first, and unregistering follows only if that succeeds.
        inL.dispose();
        disposableHolder.unregister(this);
    }

    @Override
    public Iterable<T> getMatched() throws NmeException {
        // Each call wraps a fresh iterator from the wrapped list; elements are converted one by
        // one while iterating.
        return new ResultIterable(inL.getMatched().iterator());
    }

    @Override
    public long getRequestCount() {
        return inL.getRequestCount();
    }

    @Override
    public Iterable<T> getUnmatched() throws NmeException {
        return new ResultIterable(inL.getUnmatched().iterator());
    }

    /**
     * Turns a plain function into the abstract makeRecord; the master accessor passes either
     * identity or a master-record constructor.
     */
    public static <K, V> NmeUnorderedRecordInList<K, V> create(Function<V, K> makeRecord, INmeUnorderedInList<V> inL, DisposableHolder disposableHolder) throws NmeException {
        return new NmeUnorderedRecordInList<K, V>(inL, disposableHolder) {
            @Override
            protected K makeRecord(V rec) {
                return makeRecord.apply(rec);
            }
        };
    }

    private class ResultIterable extends AbstractLazyIterator<T> {

        private final Iterator<S> delegate;

        public ResultIterable(Iterator<S> iterator) {
            this.delegate = iterator;
        }

        @Override
        protected T loadNextElement() {
            // Returns null once the delegate has no more elements.
            if (delegate.hasNext()) {
                S rec = delegate.next();
                return makeRecord(rec);
            } else {
                return null;
            }
        }

    }
}
