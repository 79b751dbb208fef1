// Stand-in for the host's GenericTableBuildWorker: builds the on-disk lookup table of (key, value) entries. The entries
// are grouped by key with the KeyGrouper (an external sort); the file holds a header, the data area (per key: its
// serialized key and then its values, laid out by the data strategy) and the index written by the lookup strategy.
package com.garnolor.dqc.tasks.common.data.table;

import com.garnolor.dqc.commons.fs.ITemporaryFileProvider;
import com.garnolor.dqc.commons.properties.DefaultPerformanceSettings;
import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.io.data.grouping.IKeyGrouper;
import com.garnolor.dqc.io.data.grouping.KeyGrouper;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Builder of a lookup table file; see {@link GenericTableLookup} for reading it.
 */
public class GenericTableBuildWorker<K, V> {

    private final Comparator<K> comparator;
    private final IDataStrategy<K, V> dataStrategy;
    private final ILookupStrategy<K>[] lookupStrategies;
    private final ISerializer<K> keySerializer;
    private final ISerializer<V> valueSerializer;
    private final boolean uniqueKeys;
    private final IKeyGrouper<K, Object, V> grouper;

    /**
     * @param uniqueKeys true when a key may have one value only; the build fails on a second one
     */
    public GenericTableBuildWorker(Comparator<K> comparator, IDataStrategy<K, V> dataStrategy, ILookupStrategy<K>[] lookupStrategies,
            ISerializer<K> keySerializer, ISerializer<V> valueSerializer, boolean uniqueKeys,
            DefaultPerformanceSettings settings, ITemporaryFileProvider fileProvider) {
        this.comparator = comparator;
        this.dataStrategy = dataStrategy;
        this.lookupStrategies = lookupStrategies;
        this.keySerializer = keySerializer;
        this.valueSerializer = valueSerializer;
        this.uniqueKeys = uniqueKeys;
        this.grouper = KeyGrouper.createKeyGrouper(comparator, null, keySerializer, null, valueSerializer, fileProvider);
    }

    public void addEntry(K key, V value) throws IOException {
        grouper.write(key, null, value);
    }

    /**
     * Writes the table of the entries added so far to the file. Header: signature (UTF), data strategy and lookup
     * strategy class names (UTF), number of keys (long), offset of the index (long).
     */
    @SuppressWarnings("unchecked")
    public void build(File file, String signature) throws IOException {
        grouper.rewind();
        int count = 0;
        int[] hashes = new int[16];
        long[] offsets = new long[16];
        long headerEnd;
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            out.writeUTF(signature);
            out.writeUTF(dataStrategy.getClass().getName());
            out.writeUTF(lookupStrategies[0].getClass().getName());
            headerEnd = out.size();
            out.writeLong(0);
            out.writeLong(0);
            long pos = out.size();

            K[] keyHolder = (K[]) new Object[1];
            V value = grouper.read(keyHolder, null);
            ByteArrayOutputStream values = new ByteArrayOutputStream();
            while (value != null) {
                K key = keyHolder[0];
                values.reset();
                int valueCount = 0;
                while (value != null && comparator.compare(key, keyHolder[0]) == 0) {
                    valueSerializer.serialize(value, values);
                    valueCount++;
                    value = grouper.read(keyHolder, null);
                }
                if (uniqueKeys && valueCount > 1) {
                    throw new IOException("Duplicate key in unique lookup table: " + key);
                }
                byte[] keyBytes = serializeKey(keySerializer, key);
                if (count == hashes.length) {
                    hashes = Arrays.copyOf(hashes, count * 2);
                    offsets = Arrays.copyOf(offsets, count * 2);
                }
                hashes[count] = Arrays.hashCode(keyBytes);
                offsets[count] = pos;
                count++;
                int before = out.size();
                out.writeInt(keyBytes.length);
                out.write(keyBytes);
                dataStrategy.writeValues(valueCount, values.toByteArray(), out);
                pos += out.size() - before;
            }
            lookupStrategies[0].writeIndex(hashes, offsets, count, out);
            out.flush();
            try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                raf.seek(headerEnd);
                raf.writeLong(count);
                raf.writeLong(pos);
            }
        }
        grouper.reset();
    }

    /**
     * Releases the temporary files of the entries.
     */
    public void dispose() throws IOException {
        grouper.close();
    }

    static <K> byte[] serializeKey(ISerializer<K> serializer, K key) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        serializer.serialize(key, bytes);
        return bytes.toByteArray();
    }
}
