// Stand-in for the host's IObjectStore: a sequence of objects written one by one and read back in order.
package com.garnolor.dqc.io.data.store;

import java.io.IOException;

/**
 * Append-only store of objects, read sequentially after {@link #rewind()}.
 */
public interface IObjectStore<T> {

    /**
     * Appends an object (not null).
     */
    void write(T object) throws IOException;

    /**
     * The next object, null after the last one.
     */
    T read() throws IOException;

    /**
     * Starts reading from the first object.
     */
    void rewind() throws IOException;

    /**
     * Drops all objects.
     */
    void reset() throws IOException;

    /**
     * Drops all objects and releases the temporary file.
     */
    void close() throws IOException;

    long size();
}
