/*
 * Ties a query result to the transaction that produced it. Iterating asks the supplier for an
 * iterator. dispose releases the result's disposables and then closes the transaction, so a caller
 * must dispose it once iteration is finished.
 */
package com.garnolor.nme.internal.engine.mda;

import com.garnolor.dqc.commons.shareddata.IDisposableHandler;
import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;
import com.garnolor.nme.io.DisposableHolder;

import java.util.Iterator;
import java.util.function.Supplier;

public class NmeClosingIterable<T> implements INmeDisposableIterable<T> {
    INmeOnlineTransaction transaction;
    Supplier<Iterator<T>> iterator;
    IDisposableHandler disposables;

    @Override
    public void dispose() {
        DisposableHolder.safeDispose(disposables);
        transaction.close();
    }

    @Override
    public Iterator<T> iterator() {
        // Each call asks the supplier again, so every iteration gets its own iterator over the
        // same result.
        return iterator.get();
    }

    public NmeClosingIterable(INmeOnlineTransaction transaction, Supplier<Iterator<T>> iterator, IDisposableHandler disposables) {
        this.transaction = transaction;
        this.iterator = iterator;
        this.disposables = disposables;
    }
}
