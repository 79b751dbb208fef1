/*
 * Declares how batch code finds records of one type, either by a parameter map and search scope or
 * by numeric id. Multi-record results come back as disposable iterables that the caller must
 * dispose. The default single-record lookup builds on the three-argument findRecords.
 */
package com.garnolor.nme.core.model.batch;

import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.SearchScope;
import com.garnolor.nme.core.persistence.ExpectedDataSize;

import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public interface INmeBatchAccessor<T extends INmeBatchRecordBase> {
    INmeDisposableIterable<T> findRecords(Map<String, Object> parameters, SearchScope searchScope) throws NmeException;
    INmeDisposableIterable<T> findRecords(Map<String, Object> parameters, SearchScope searchScope, ExpectedDataSize expectedDataSize) throws NmeException;

    Optional<T> findRecord(long id, SearchScope searchScope) throws NmeException;

    /**
     * Asks for a SMALL result and reads at most two items. A second item makes it throw, so
     * parameters {code=7} matching two records fail with "Multiple records found for (code:7)". No
     * match gives an empty Optional.
     */
    default Optional<T> findRecord(Map<String, Object> parameters, SearchScope searchScope) throws NmeException {
        //TODO improve efficiency by adding limit or transaction method
        INmeDisposableIterable<T> recs = findRecords(parameters, searchScope, ExpectedDataSize.SMALL);
        try {
            Iterator<T> iterator = recs.iterator();
            if (iterator.hasNext()) {
                T rec = iterator.next();
                if (iterator.hasNext()) {
                    throw new NmeException("Multiple records found for (" + parameters.entrySet().stream().map(e -> e.getKey() + ":" + e.getValue()).collect(Collectors.joining(", ")) + ")");
                }
                return Optional.of(rec);
            }
            return Optional.empty();

        } finally {
            // Runs on every exit, including the duplicate exception, so the iterable is always
            // released.
            recs.dispose();
        }
    }
}
