// Stand-in for the host's KeyGrouper: an external sort. Records are kept in memory up to the bound of
// DefaultPerformanceSettings; past it each sorted batch is written as a run to a temporary file, and reading merges
// the runs.
package com.garnolor.dqc.io.data.grouping;

import com.garnolor.dqc.commons.fs.ITemporaryFile;
import com.garnolor.dqc.commons.fs.ITemporaryFileProvider;
import com.garnolor.dqc.commons.properties.DefaultPerformanceSettings;
import com.garnolor.dqc.commons.serialize.ISerializer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Key grouper sorting in memory and, for more records than the memory bound, on disk.
 */
public class KeyGrouper<K, O, V> implements IKeyGrouper<K, O, V> {

    private final Comparator<Rec<K, O, V>> recordOrder;
    private final ISerializer<K> keySerializer;
    private final ISerializer<O> orderSerializer;
    private final ISerializer<V> valueSerializer;
    private final ITemporaryFileProvider fileProvider;
    private final int memoryLimit;

    private final List<Rec<K, O, V>> buffer = new ArrayList<>();
    private final List<ITemporaryFile> runs = new ArrayList<>();
    private final List<Long> runSizes = new ArrayList<>();
    private long size;

    /** Reading state: the buffer position, or the merge of the runs. */
    private boolean reading;
    private int bufferPos;
    private PriorityQueue<RunReader> merge;
    private final List<RunReader> readers = new ArrayList<>();

    private KeyGrouper(final Comparator<K> keyComparator, final Comparator<O> orderComparator, ISerializer<K> keySerializer,
            ISerializer<O> orderSerializer, ISerializer<V> valueSerializer, ITemporaryFileProvider fileProvider) {
        this.recordOrder = (a, b) -> {
            int cmp = keyComparator.compare(a.key, b.key);
            return (cmp != 0 || orderComparator == null) ? cmp : orderComparator.compare(a.order, b.order);
        };
        this.keySerializer = keySerializer;
        this.orderSerializer = orderSerializer;
        this.valueSerializer = valueSerializer;
        this.fileProvider = fileProvider;
        this.memoryLimit = DefaultPerformanceSettings.INSTANCE.getSortMemoryRecords();
    }

    /**
     * Creates a grouper; without an order comparator (and serializer) the order values are not kept.
     */
    public static <K, O, V> IKeyGrouper<K, O, V> createKeyGrouper(Comparator<K> keyComparator, Comparator<O> orderComparator,
            ISerializer<K> keySerializer, ISerializer<O> orderSerializer, ISerializer<V> valueSerializer,
            ITemporaryFileProvider fileProvider) {
        return new KeyGrouper<>(keyComparator, orderComparator, keySerializer, orderSerializer, valueSerializer, fileProvider);
    }

    @Override
    public void write(K key, O order, V value) throws IOException {
        if (reading) {
            throw new IllegalStateException("reset() must be called before writing again");
        }
        buffer.add(new Rec<>(key, orderSerializer == null ? null : order, value));
        size++;
        if (buffer.size() >= memoryLimit) {
            spill();
        }
    }

    /** Sorts the buffer (stably) and writes it as a run. */
    private void spill() throws IOException {
        buffer.sort(recordOrder);
        ITemporaryFile file = fileProvider.createTemporaryFile();
        runs.add(file);
        runSizes.add((long) buffer.size());
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file.getFile()))) {
            for (Rec<K, O, V> rec : buffer) {
                keySerializer.serialize(rec.key, out);
                if (orderSerializer != null) {
                    orderSerializer.serialize(rec.order, out);
                }
                valueSerializer.serialize(rec.value, out);
            }
        }
        buffer.clear();
    }

    @Override
    public void rewind() throws IOException {
        closeReaders();
        if (!reading && !runs.isEmpty() && !buffer.isEmpty()) {
            spill();
        }
        reading = true;
        if (runs.isEmpty()) {
            buffer.sort(recordOrder);
            bufferPos = 0;
            return;
        }
        merge = new PriorityQueue<>((a, b) -> {
            int cmp = recordOrder.compare(a.head, b.head);
            return cmp != 0 ? cmp : Integer.compare(a.index, b.index);
        });
        for (int i = 0; i < runs.size(); i++) {
            RunReader reader = new RunReader(i);
            readers.add(reader);
            if (reader.advance()) {
                merge.add(reader);
            }
        }
    }

    @Override
    public V read(K[] keyHolder, O[] orderHolder) throws IOException {
        if (!reading) {
            throw new IllegalStateException("rewind() must be called before reading");
        }
        Rec<K, O, V> rec;
        if (merge == null) {
            if (bufferPos >= buffer.size()) {
                return null;
            }
            rec = buffer.get(bufferPos++);
        } else {
            RunReader reader = merge.poll();
            if (reader == null) {
                return null;
            }
            rec = reader.head;
            if (reader.advance()) {
                merge.add(reader);
            }
        }
        keyHolder[0] = rec.key;
        if (orderHolder != null) {
            orderHolder[0] = rec.order;
        }
        return rec.value;
    }

    @Override
    public void reset() throws IOException {
        closeReaders();
        for (ITemporaryFile file : runs) {
            file.release();
        }
        runs.clear();
        runSizes.clear();
        buffer.clear();
        size = 0;
        reading = false;
    }

    @Override
    public void close() throws IOException {
        reset();
    }

    @Override
    public long size() {
        return size;
    }

    private void closeReaders() throws IOException {
        for (RunReader reader : readers) {
            reader.in.close();
        }
        readers.clear();
        merge = null;
    }

    /** A record. */
    private static final class Rec<K, O, V> {
        final K key;
        final O order;
        final V value;

        Rec(K key, O order, V value) {
            this.key = key;
            this.order = order;
            this.value = value;
        }
    }

    /** Reader of one run, holding its next record. */
    private final class RunReader {
        final int index;
        final InputStream in;
        long left;
        Rec<K, O, V> head;

        RunReader(int index) throws IOException {
            this.index = index;
            this.in = new BufferedInputStream(new FileInputStream(runs.get(index).getFile()));
            this.left = runSizes.get(index);
        }

        boolean advance() throws IOException {
            if (left == 0) {
                head = null;
                return false;
            }
            left--;
            try {
                K key = keySerializer.deserialize(in);
                O order = orderSerializer == null ? null : orderSerializer.deserialize(in);
                head = new Rec<>(key, order, valueSerializer.deserialize(in));
            } catch (EOFException e) {
                throw new IOException("Sorted run " + runs.get(index) + " ends early", e);
            }
            return true;
        }
    }
}
