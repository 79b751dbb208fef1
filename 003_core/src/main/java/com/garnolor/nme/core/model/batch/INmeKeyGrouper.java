/*
 * Collects key/value pairs through add. After rewind, read takes a keys array and returns a value.
 * Reset and dispose govern its lifetime.
 */
package com.garnolor.nme.core.model.batch;

import com.garnolor.dqc.commons.shareddata.IDisposableHandler;
import com.garnolor.nme.core.NmeException;

public interface INmeKeyGrouper<K, V> extends IDisposableHandler {
    long size();

    void add(K key, V value) throws NmeException;
    void rewind() throws NmeException;
    V read(K[] keys) throws NmeException;

    void reset() throws NmeException;
    void dispose() throws NmeException;
}
