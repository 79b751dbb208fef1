package com.garnolor.nme.internal.engine.model.trans;

import com.garnolor.dqc.commons.iterator.AbstractLazyIterator;
import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.NmeException;

import java.util.Iterator;
import java.util.function.Function;

/**
 * Converts iteration over {@link INmeDisposableIterable <FROM>} to iteration over {@link INmeDisposableIterable <TO>}
 * using given converter function
 *
 * @param <FROM> Type of record that is iterated
 * @param <TO>   Target type of record
 */
public class FindResultConvertor<FROM, TO> implements INmeDisposableIterable<TO> {

    private final INmeDisposableIterable<FROM> dbRecords;
    private final Function<FROM, TO> convertor;

    /**
     * Creates iterable that iterates over dbRecords ({@link INmeDisposableIterable <TO>}) converted into objects of type TO using given function convertor
     *
     * @param dbRecords Disposable iterable of records
     * @param convertor Function used to convert instance of FROM type into the TO type
     */
    public FindResultConvertor(INmeDisposableIterable<FROM> dbRecords, Function<FROM, TO> convertor) {
        this.dbRecords = dbRecords;
        this.convertor = convertor;
    }

    @Override
    public void dispose() throws NmeException {
        // Disposing the wrapper disposes the wrapped source; callers must not dispose dbRecords
        // separately as well.
        dbRecords.dispose();
    }

    @Override
    public Iterator<TO> iterator() {
        // The underlying iterator is opened once per call, so each call to iterator() starts a
        // fresh pass over dbRecords; disposal still goes through dispose(), not the iterator.
        final Iterator<FROM> iterator = dbRecords.iterator();
        return new AbstractLazyIterator<TO>() {
            @Override
            protected TO loadNextElement() {
                if (iterator.hasNext()) {
                    return convertor.apply(iterator.next());
                } else {
                    return null;
                }
            }
        };
    }
}
