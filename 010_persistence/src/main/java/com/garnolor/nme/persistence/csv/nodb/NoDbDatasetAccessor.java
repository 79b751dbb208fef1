/*
 * Dataset accessor with no backing data: counts are always zero and every lookup returns an empty
 * result.
 */
package com.garnolor.nme.persistence.csv.nodb;

import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.persistence.INmeDatasetAccessor;
import com.garnolor.nme.core.persistence.NmeOrderDefinition;
import com.garnolor.nme.core.persistence.NmeSearchParameters;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

public class NoDbDatasetAccessor implements INmeDatasetAccessor {
    /**
     * Shared empty result: each iterator() call yields a fresh empty iterator and dispose does
     * nothing, so the same instance can be handed to any number of callers.
     */
    public  static final INmeDisposableIterable<Map<String, Object>> EMPTY_DISPOSABLE_ITERABLE = new INmeDisposableIterable<Map<String, Object>>() {
        @Override
        public Iterator<Map<String, Object>> iterator() {
            return Collections.emptyIterator();
        }

        @Override
        public void dispose() {
        }
    };

    /**
     * The exact flag is ignored; the count is 0 either way.
     */
    public long count(NmeSearchParameters params, boolean exact) {
        return 0;
    }

    public INmeDisposableIterable<Map<String, Object>> find(NmeSearchParameters search, NmeOrderDefinition orderBy) {
        return EMPTY_DISPOSABLE_ITERABLE;
    }

    public Collection<Map<String, Object>> findList(NmeSearchParameters params, long offset, int count, NmeOrderDefinition orderBy) {
        return Collections.emptyList();
    }

}
