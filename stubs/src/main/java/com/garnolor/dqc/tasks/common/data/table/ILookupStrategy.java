// Stand-in for the host's ILookupStrategy: the index by which the on-disk lookup table finds the entry of a key.
package com.garnolor.dqc.tasks.common.data.table;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.function.LongPredicate;

/**
 * Index of the key entries of a lookup table.
 */
public interface ILookupStrategy<K> {

    /**
     * Writes the index of {@code count} key entries, given the hashes of their keys and their offsets in the file.
     */
    void writeIndex(int[] hashes, long[] offsets, int count, DataOutput out) throws IOException;

    /**
     * Offset of the entry whose key has the given hash and passes {@code matches}, -1 if there is none; the index
     * starts at {@code indexPos} of the buffer.
     */
    long find(ByteBuffer buffer, int indexPos, int hash, LongPredicate matches);
}
