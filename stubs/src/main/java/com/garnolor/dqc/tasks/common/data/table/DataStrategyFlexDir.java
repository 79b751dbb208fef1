// Stand-in for the host's DataStrategyFlexDir: values of variable length, stored as their count and then one after another.
package com.garnolor.dqc.tasks.common.data.table;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Data layout: {@code int count}, {@code int length}, then the serialized values.
 */
@SuppressWarnings("rawtypes")
public class DataStrategyFlexDir implements IDataStrategy {

    public static final DataStrategyFlexDir INSTANCE = new DataStrategyFlexDir();

    @Override
    public void writeValues(int count, byte[] serializedValues, DataOutput out) throws IOException {
        out.writeInt(count);
        out.writeInt(serializedValues.length);
        out.write(serializedValues);
    }

    @Override
    public long readValueCount(ByteBuffer buffer) {
        int count = buffer.getInt();
        buffer.getInt();
        return count;
    }
}
