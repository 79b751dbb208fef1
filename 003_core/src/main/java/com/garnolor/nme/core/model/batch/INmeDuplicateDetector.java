/*
 * Items go in through addItem, and hasDuplicates and getDetectedDuplicate report the check. Reset
 * and dispose govern its lifetime.
 */
package com.garnolor.nme.core.model.batch;

import com.garnolor.dqc.commons.shareddata.IDisposableHandler;
import com.garnolor.nme.core.NmeException;

public interface INmeDuplicateDetector<T> extends IDisposableHandler {
    void addItem(T value) throws NmeException;
    boolean hasDuplicates() throws NmeException;
    T getDetectedDuplicate();

    void reset() throws NmeException;

    void dispose() throws NmeException;
}
