/*
 * Ids go in through addRequest. getMatched then returns items by long index, either all of them or
 * only the first. getUnmatched returns a separate iterable, and getRequestCount counts the
 * requests.
 */
package com.garnolor.nme.core.model.batch;

import com.garnolor.dqc.commons.shareddata.IDisposableHandler;
import com.garnolor.nme.core.NmeException;

public interface INmeOrderedInList<T> extends IDisposableHandler {
    void addRequest(Object id) throws NmeException;
    INmeMatchedInList<T> getMatched(boolean prefetchIfSupported) throws NmeException;
    Iterable<T> getUnmatched() throws NmeException;
    long getRequestCount();

    void dispose() throws NmeException;

    interface INmeMatchedInList<T> {
        Iterable<T> getItems(long index) throws NmeException;
        T getFirstItem(long index) throws NmeException;
    }
}
