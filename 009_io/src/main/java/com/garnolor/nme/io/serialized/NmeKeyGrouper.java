package com.garnolor.nme.io.serialized;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.commons.shareddata.IDisposableHandler;
import com.garnolor.dqc.io.data.grouping.IKeyGrouper;
import com.garnolor.dqc.io.data.grouping.KeyGrouper;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.batch.INmeKeyGrouper;
import com.garnolor.nme.io.DisposableHolder;

import java.io.IOException;
import java.util.Comparator;

/**
 * Key grouper implemented using external sorting. Records are stored one by one together with their keys.
 * Then the grouper is rewound and ready for reading the records grouped by the key.
 *
 * @param <K> type of the key
 * @param <V> type of the grouped item
 */
public class NmeKeyGrouper<K, V> implements INmeKeyGrouper<K,V>, IDisposableHandler {

    /**
     * Shared scratch slot for the order value, which this grouper never uses; it is static, so
     * instances on different threads share it.
     */
    private static final Object[] ORDER_KEY = new Object[1];
    
    private final DisposableHolder disposableHolder;
    private final IKeyGrouper<K, Object, V> keyGrouper;
    

    /**
     * Creates an instance of key grouper.
     *
     * @param keyComparator    comparator used for comparing group keys
     * @param keySerializer    serializer for group keys
     * @param valueSerializer  serializer for values
     * @param disposableHolder holder the grouper is enlisted in
     */
    public NmeKeyGrouper(Comparator<K> keyComparator, ISerializer<K> keySerializer,
            ISerializer<V> valueSerializer, DisposableHolder disposableHolder) {

        // No order comparator or serializer is given, so items are grouped by key only and the
        // order within a group is not set here.
        keyGrouper = KeyGrouper.createKeyGrouper(keyComparator, null, keySerializer, null, valueSerializer, disposableHolder.getTempFileProvider());

        this.disposableHolder = disposableHolder;
        // Enlisted so the holder can dispose it; dispose() unregisters.
        this.disposableHolder.enlist(this);

    }

    /**
     * Gets number of elements stored in the key grouper.
     *
     * @return number of record
     */
    public long size() {
        return keyGrouper.size();
    }

    /**
     * Adds a single item to a grouper.
     *
     * @param key   grouping ({@code groupBy}) key
     * @param value item to be grouped
     * @throws NmeException exception during storing an item
     */
    public void add(K key, V value) throws NmeException {
        try {
            keyGrouper.write(key, null, value);
        } catch (IOException e) {
            throw new NmeException(e);
        }
    }
    
    /**
     * Finishes data building process and prepares the data for iterating.
     *
     * @throws NmeException exception during flushing a buffer
     */
    public void rewind() throws NmeException {
        try {
            keyGrouper.rewind();
        } catch (IOException e) {
            throw new NmeException(e);
        }
    }

    /**
     * Reads the next item.
     *
     * @param groupKeyHolder object that stores the group key
     * @return value stored in the grouper
     * @throws NmeException exception during accessing a file
     */
    public V read(K[] groupKeyHolder) throws NmeException {
        try {
            return keyGrouper.read(groupKeyHolder, ORDER_KEY);
        } catch (IOException e) {
            throw new NmeException(e);
        }
    }

    public void reset() throws NmeException {
        try {
            keyGrouper.reset();
        } catch(IOException e) {
            throw new NmeException(e);
        }
    }

    /**
     * The grouper stays registered if closing fails, since the exception is thrown before
     * unregister().
     */
    @Override
    public void dispose() throws NmeException {
        try {
            keyGrouper.close();
        } catch (IOException e) {
            throw new NmeException(e);
        }
        disposableHolder.unregister(this);
    }
}
