/*
 * A stream of events that is both a disposable iterable and its own iterator, with a count and a
 * reset that may throw NmeException.
 */
package com.garnolor.nme.core.events;

import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.NmeException;

import java.util.Iterator;

public interface INmeEventReader<T> extends INmeDisposableIterable<T>, Iterator<T> {
    long getCount();

    void reset() throws NmeException;
}
