/*
 * Filled through add and queried through a separate object from createQueryInterface. Both the set
 * and the query object report a long size and must be disposed.
 */
package com.garnolor.nme.core.model.batch;

import com.garnolor.dqc.commons.shareddata.IDisposableHandler;
import com.garnolor.nme.core.NmeException;

public interface INmeIdSet<K> extends IDisposableHandler {
    void add(K value) throws NmeException;

    void dispose() throws NmeException;

    void reset() throws NmeException;

    INmeIdSetQuery<K> createQueryInterface() throws NmeException;

    long size();

    public static interface INmeIdSetQuery<K> extends IDisposableHandler {
        boolean contains(K value);

        void dispose() throws NmeException;

        long size();
    }
}
