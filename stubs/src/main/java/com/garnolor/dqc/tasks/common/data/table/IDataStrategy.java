// Stand-in for the host's IDataStrategy: how the on-disk lookup table lays out the values of one key.
package com.garnolor.dqc.tasks.common.data.table;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Layout of the values of a key in the data area of a lookup table.
 */
public interface IDataStrategy<K, V> {

    /**
     * Writes the values of one key: their number and their serialized bytes.
     */
    void writeValues(int count, byte[] serializedValues, DataOutput out) throws IOException;

    /**
     * Reads the number of values of the key whose values start at the buffer's position, and leaves the position at the
     * first value.
     */
    long readValueCount(ByteBuffer buffer);
}
