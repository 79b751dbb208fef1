/*
 * Stores key/value tuples. For one key, getFirst returns a single value and getAll an iterable of
 * values. Reset and dispose govern reuse and release.
 */
package com.garnolor.nme.core.model.batch;

import com.garnolor.dqc.commons.shareddata.IDisposableHandler;
import com.garnolor.nme.core.NmeException;

public interface INmeHasher<K, V> extends IDisposableHandler {
    void addTuple(K key, V value) throws NmeException;
    V getFirst(K key) throws NmeException;
    Iterable<V> getAll(K key) throws NmeException;

    void reset() throws NmeException;

    void dispose() throws NmeException;
}
