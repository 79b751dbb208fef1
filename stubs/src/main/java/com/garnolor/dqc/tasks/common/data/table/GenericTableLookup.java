// Stand-in for the host's GenericTableLookup: looks keys up in a table file written by GenericTableBuildWorker, the
// file mapped into memory (or read into the heap); keys are found by the hash and bytes of their serialized form.
package com.garnolor.dqc.tasks.common.data.table;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.io.storage.FileBufferProvider;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Reader of a lookup table file.
 */
public class GenericTableLookup<K, V> {

    private final ISerializer<K> keySerializer;
    private final ISerializer<V> valueSerializer;
    private final IDataStrategy<K, V> dataStrategy;
    private final ILookupStrategy<K> lookupStrategy;
    private final int mappingLevel;
    private final long keyCount;
    private final int indexPos;
    private ByteBuffer buffer;

    /**
     * @param mapIntoMemory     true to map the file into memory, false to read it into the heap
     * @param expectedSignature signature the file must have, null for any
     */
    @SuppressWarnings("unchecked")
    public GenericTableLookup(ISerializer<K> keySerializer, ISerializer<V> valueSerializer, FileBufferProvider fileProvider,
            boolean mapIntoMemory, String expectedSignature) throws IOException {
        this.keySerializer = keySerializer;
        this.valueSerializer = valueSerializer;
        this.buffer = fileProvider.getBuffer(mapIntoMemory);
        if (buffer == null) {
            throw new IOException("Lookup table " + fileProvider.getFile() + " is too large to be buffered");
        }
        this.mappingLevel = mapIntoMemory ? 3 : 1;
        byte[] head = new byte[Math.min(buffer.limit(), 4096)];
        buffer.duplicate().get(head);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(head));
        String signature = in.readUTF();
        if (expectedSignature != null && !expectedSignature.equals(signature)) {
            throw new IOException("Lookup table " + fileProvider.getFile() + " has signature " + signature + ", "
                    + expectedSignature + " expected");
        }
        try {
            this.dataStrategy = (IDataStrategy<K, V>) Class.forName(in.readUTF()).getField("INSTANCE").get(null);
            this.lookupStrategy = (ILookupStrategy<K>) Class.forName(in.readUTF()).getField("INSTANCE").get(null);
        } catch (ReflectiveOperationException e) {
            throw new IOException("Unknown strategy of lookup table " + fileProvider.getFile(), e);
        }
        this.keyCount = in.readLong();
        this.indexPos = (int) in.readLong();
    }

    /**
     * 3 when the whole table is mapped into memory, 1 when it was read into the heap.
     */
    public int getMemoryMappingLevel() {
        return mappingLevel;
    }

    public long getKeyCount() {
        return keyCount;
    }

    /**
     * Finds the values of the key.
     */
    public ISeekInfo<K, V> seek(K key) throws IOException {
        final ByteBuffer buf = buffer.duplicate();
        final byte[] keyBytes = GenericTableBuildWorker.serializeKey(keySerializer, key);
        long offset = lookupStrategy.find(buf, indexPos, Arrays.hashCode(keyBytes), off -> matches(buf, (int) off, keyBytes));
        if (offset < 0) {
            return new SeekInfo(null, 0);
        }
        buf.position((int) offset + 4 + keyBytes.length);
        long count = dataStrategy.readValueCount(buf);
        return new SeekInfo(buf.slice(), count);
    }

    private static boolean matches(ByteBuffer buf, int offset, byte[] keyBytes) {
        if (buf.getInt(offset) != keyBytes.length) {
            return false;
        }
        for (int i = 0; i < keyBytes.length; i++) {
            if (buf.get(offset + 4 + i) != keyBytes[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Drops the buffer of the table.
     */
    public void close() throws IOException {
        buffer = null;
    }

    private class SeekInfo implements ISeekInfo<K, V> {

        private final ByteBuffer values;
        private final long count;

        SeekInfo(ByteBuffer values, long count) {
            this.values = values;
            this.count = count;
        }

        @Override
        public long getRecordsCount() {
            return count;
        }

        @Override
        public Iterator<V> getRecordIterator() throws IOException {
            if (count == 0) {
                return Collections.emptyIterator();
            }
            final ByteBuffer buf = values.duplicate();
            final InputStream in = new InputStream() {
                @Override
                public int read() {
                    return buf.hasRemaining() ? buf.get() & 0xff : -1;
                }

                @Override
                public int read(byte[] b, int off, int len) {
                    if (!buf.hasRemaining()) {
                        return len == 0 ? 0 : -1;
                    }
                    int n = Math.min(len, buf.remaining());
                    buf.get(b, off, n);
                    return n;
                }
            };
            return new Iterator<V>() {
                private long left = count;

                @Override
                public boolean hasNext() {
                    return left > 0;
                }

                @Override
                public V next() {
                    if (left <= 0) {
                        throw new NoSuchElementException();
                    }
                    left--;
                    try {
                        return valueSerializer.deserialize(in);
                    } catch (IOException e) {
                        throw new IllegalStateException("Failed to read a value of the lookup table", e);
                    }
                }
            };
        }
    }
}
