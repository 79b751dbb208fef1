/*
 * Records of type T are written through a writer from openWriter, which is closed with close. They
 * are read back through openReader, with a long record count.
 */
package com.garnolor.nme.core.model.batch;

import com.garnolor.nme.core.NmeException;

public interface INmeRecordHolder<T> {
    //TODO Allow cosing reader/writer independently?
    Iterable<T> openReader() throws NmeException;
    INmeRecordWriter<T> openWriter() throws NmeException;

    long getRecordCount();

    public static interface INmeRecordWriter<T> {
        void addRecord(T record) throws NmeException;
        void close() throws NmeException;
    }
}
