// Stand-in for the host's MPHashLookupStrategy: a hash index (open addressing, linear probing) over the key entries.
package com.garnolor.dqc.tasks.common.data.table;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.function.LongPredicate;

/**
 * Hash index: {@code int slots}, then per slot {@code int hash, long offset + 1} (0: empty slot); at most half the
 * slots are used.
 */
@SuppressWarnings("rawtypes")
public class MPHashLookupStrategy implements ILookupStrategy {

    public static final MPHashLookupStrategy INSTANCE = new MPHashLookupStrategy();

    private static final int SLOT_SIZE = 12;

    @Override
    public void writeIndex(int[] hashes, long[] offsets, int count, DataOutput out) throws IOException {
        int slots = Integer.highestOneBit(Math.max(2, count * 2 - 1)) << 1;
        int[] slotHash = new int[slots];
        long[] slotOffset = new long[slots];
        for (int i = 0; i < count; i++) {
            int s = hashes[i] & (slots - 1);
            while (slotOffset[s] != 0) {
                s = (s + 1) & (slots - 1);
            }
            slotHash[s] = hashes[i];
            slotOffset[s] = offsets[i] + 1;
        }
        out.writeInt(slots);
        for (int s = 0; s < slots; s++) {
            out.writeInt(slotHash[s]);
            out.writeLong(slotOffset[s]);
        }
    }

    @Override
    public long find(ByteBuffer buffer, int indexPos, int hash, LongPredicate matches) {
        int slots = buffer.getInt(indexPos);
        int s = hash & (slots - 1);
        while (true) {
            int pos = indexPos + 4 + s * SLOT_SIZE;
            long offset = buffer.getLong(pos + 4);
            if (offset == 0) {
                return -1;
            }
            if (buffer.getInt(pos) == hash && matches.test(offset - 1)) {
                return offset - 1;
            }
            s = (s + 1) & (slots - 1);
        }
    }
}
