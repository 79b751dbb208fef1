/*
 * Groups records from several numbered sources by a join key and returns, for each key, all
 * records of every source that carry it. Every record passes through an external key grouper
 * wrapped with its source index, and it is serialized by the serializer at that index, so the
 * order of the serializer array defines the source numbers. addRecord writes until rewind switches
 * to reading, getNext then consumes runs of equal keys, and reset returns to writing. The
 * look-ahead in lastEntry and lastKey and the reused per-source lists are the state that rewind
 * and getNext share.
 */
package com.garnolor.nme.io.serialized;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.commons.serialize.Serialize;
import com.garnolor.dqc.commons.serialize.SerializerFactory;
import com.garnolor.dqc.commons.util.compare.ComparableComparator;
import com.garnolor.dqc.io.data.grouping.IKeyGrouper;
import com.garnolor.dqc.io.data.grouping.KeyGrouper;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.batch.INmeRecordJoiner;
import com.garnolor.nme.io.DisposableHolder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

/**
 * Serialization based data joiner.
 *
 * @param <K> type of the join key
 */
public class NmeExternalRecordJoiner<K> implements INmeRecordJoiner<K> {
    
    private final DisposableHolder disposableHolder;
    /**
     * Holds the key plus an Entry; the order comparator and order serializer are null, so only the
     * key drives grouping.
     */
    private final IKeyGrouper<K, Object, Entry> joiner;
    private final int numOfSources;
    /**
     * One reusable list per source, filled while a group is scanned and emptied once it has been
     * copied into the result.
     */
    private final Collection<Object>[] grps;
    /**
     * Single-slot holders that each grouper read fills with the key and order value of the entry
     * it returns; keyBuffer is overwritten on every read, which is why the current group key is
     * kept separately in lastKey.
     */
    private final K[] keyBuffer = (K[]) new Object[1];  
    private final Object[] orderBuffer = new Object[1];
    /**
     * Look-ahead holding the first entry of the group not yet returned, and its key; a null
     * lastEntry means the input is exhausted.
     */
    private K lastKey;
    private Entry lastEntry;

    boolean reading = false;

    /**
     * Creates a joiner.
     *
     * @param keyClass         class of the join key
     * @param disposableHolder holder the joiner is enlisted in
     * @param serializers      entry value serializers
     */
    public NmeExternalRecordJoiner(Class<K> keyClass, DisposableHolder disposableHolder, ISerializer<?>... serializers) {
        this.disposableHolder = disposableHolder;
        this.numOfSources = serializers.length;
        // Keys must be supported by the serializer factory and must be Comparable (checked in
        // createComparator), otherwise construction fails with IllegalArgumentException.
        ISerializer<K> keySerializer = SerializerFactory.<K>getSerializer(keyClass);
        if (keySerializer == null) {
            throw new IllegalArgumentException(keyClass.getName() + " is not supported by " + this.getClass().getName());
        }

        joiner = KeyGrouper.<K, Object, Entry>createKeyGrouper(
                createComparator(keyClass), // comparator
                null,
                keySerializer, // key serializer
                null, // order
                new EntrySerializer(serializers), // value serializer
                disposableHolder.getTempFileProvider()
        );
        grps = new Collection[numOfSources];
        for (int i = 0; i < numOfSources; ++i) {
            grps[i] = new ArrayList<Object>();
        }
        
        // Enlisting lets the holder dispose this joiner; dispose closes the grouper and
        // unregisters it again.
        disposableHolder.enlist(this);
    }

    @SuppressWarnings("unchecked")
    private static <T> Comparator<T> createComparator(Class<T> clazz) {
        if (Comparable.class.isAssignableFrom(clazz)) {
            return (Comparator<T>) ComparableComparator.INSTANCE;
        }

        throw new IllegalArgumentException(clazz.getName() + " does not implement Comparable");
    }

    @Override
    public void addRecord(K key, int source, Object rec) throws NmeException {
        if (source < 0 || source >= numOfSources) {
            throw new IllegalArgumentException("Invalid source " + source + ", should be in < 0, " + numOfSources + ">");
        }
        // Writing is allowed only between construction or reset and the next rewind.
        if (reading) {
            throw new IllegalStateException("reset() must be called before writing can be restarted");
        }
        try {
            joiner.write(key, null, new Entry(source, rec));
        } catch (IOException e) {
            throw new NmeException(e);
        }
    }
    
    @Override
    public void rewind() throws NmeException {
        if (reading) {
            throw new IllegalStateException("cannot rewind twice");
        }
        try {
            joiner.rewind();
            reading = true;
            // Primes the look-ahead so getNext can start a group; on empty input this is null and
            // the first getNext returns null.
            lastEntry = joiner.read(keyBuffer, orderBuffer);
            lastKey = keyBuffer[0];
        } catch (IOException e) {
            throw new NmeException(e);
        }
    }

    @Override
    public INmeRecordJoiner.Joined<K> getNext() throws NmeException {
        if (!reading) {
            throw new IllegalStateException("cannot read before rewind");
        }
        
        if (lastEntry == null) return null;
        
        try {
            // Relies on the grouper returning equal keys one after another. For example, with two
            // sources after writing (a,0,x),(b,1,w),(a,1,y), and if the grouper yields a before b,
            // the first call collects both a entries and returns a with [[x],[y]], the next call
            // returns b with [[],[w]], and the one after that returns null.
            while(lastEntry != null && lastKey.equals(keyBuffer[0])) {
                grps[lastEntry.source].add(lastEntry.data);
                lastEntry = joiner.read(keyBuffer, orderBuffer);
            }
            // When the loop stops, keyBuffer already holds the key of the next group's first
            // entry, so the finished key has to come from lastKey before lastKey moves on.
            K key = lastKey;
            lastKey = keyBuffer[0];
            
            // Every source gets an array, which is empty when that source had no record for this
            // key.
            Object[][] arr = new Object[numOfSources][];
            for (int i = 0; i < numOfSources; ++i) {
                Collection<Object> g = grps[i];
                arr[i] = g.toArray(new Object[g.size()]);
                g.clear();
            }
            return new Joined<K>(key, arr);
        } catch (Exception e) {
            throw new NmeException(e);
        }
    }

    @Override
    public void reset() throws NmeException {
        try {
            joiner.reset();
            reading = false;
        } catch (IOException e) {
            throw new NmeException(e);
        }
    }

    @Override
    public void dispose() throws Exception {
        joiner.close();
        disposableHolder.unregister(this);
    }
    
    private static class Entry {
        private final int source;
        private final Object data;

        private Entry(int source, Object data) {
            this.source = source;
            this.data = data;
        }
    }

    private static class EntrySerializer implements ISerializer<Entry> {
        private final ISerializer[] serializers;

        private EntrySerializer(ISerializer<?>[] serializers) {
            this.serializers = serializers;
        }

        @Override
        public void serialize(Entry object, OutputStream output) throws IOException {
            // The source index is written first so that deserialize can pick the matching
            // serializer; data must be of the type that serializers[s] expects.
            int s = object.source;
            Serialize.serializeInt(s, output);
            serializers[s].serialize(object.data, output);
        }

        @Override
        public Entry deserialize(InputStream input) throws IOException {
            int s = Serialize.deserializeInt(input);
            Object data = serializers[s].deserialize(input);
            return new Entry(s, data);
        }
    }
}
