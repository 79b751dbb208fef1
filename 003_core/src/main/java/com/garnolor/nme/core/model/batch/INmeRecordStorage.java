/*
 * Records go in through addRecord and are read back through createReader. Reset, dispose and a
 * long size round it out.
 */
package com.garnolor.nme.core.model.batch;

import com.garnolor.dqc.commons.shareddata.IDisposableHandler;
import com.garnolor.nme.core.NmeException;

public interface INmeRecordStorage<T> extends IDisposableHandler {
    void addRecord(T record) throws NmeException;

    Iterable<T> createReader() throws NmeException;

    void reset() throws NmeException;
    void dispose() throws NmeException;

    long getSize();
}
