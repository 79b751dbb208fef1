/*
 * Joins values from several inputs by key. addRecord stores a value under a key and input index.
 * After rewind, getNext returns Joined items that hold the key and a two-dimensional data array.
 */
package com.garnolor.nme.core.model.batch;

import com.garnolor.dqc.commons.shareddata.IDisposableHandler;
import com.garnolor.nme.core.NmeException;

public interface INmeRecordJoiner<K> extends IDisposableHandler {
    void addRecord(K key, int recordIndex, Object value) throws NmeException;
    void rewind() throws NmeException;
    Joined<K> getNext() throws NmeException;

    void reset() throws NmeException;


    static class Joined<K> {
        public final K key;
        public final Object[][] data;

        public Joined(K key, Object[][] data) {
            this.key = key;
            this.data = data;
        }
    }
}
