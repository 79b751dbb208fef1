// Stand-in for the host's IKeyGrouper: stores (key, order, value) records, then reads them back sorted by key and order.
package com.garnolor.dqc.io.data.grouping;

import java.io.IOException;

/**
 * Groups records by key: records are written, the grouper is rewound, and reading returns them ordered by key, then by
 * order value, records equal in both in the order they were written.
 */
public interface IKeyGrouper<K, O, V> {

    void write(K key, O order, V value) throws IOException;

    /**
     * Ends writing and starts reading from the first record.
     */
    void rewind() throws IOException;

    /**
     * The value of the next record, its key put in {@code keyHolder[0]} and its order value in {@code orderHolder[0]};
     * null after the last record.
     */
    V read(K[] keyHolder, O[] orderHolder) throws IOException;

    /**
     * Drops all records; writing starts again.
     */
    void reset() throws IOException;

    /**
     * Drops all records and releases the temporary files.
     */
    void close() throws IOException;

    /**
     * Number of records written.
     */
    long size();
}
