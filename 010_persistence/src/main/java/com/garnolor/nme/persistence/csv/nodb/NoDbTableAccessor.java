/*
 * Table accessor that behaves as an always-empty table: counts are zero, finders return empty
 * collections or iterables, findFirst returns null, and upserts, deletes and flushes discard their
 * input. The shared static empties hold no state, so one instance of each serves every caller.
 * In-list objects still count the keys added through addRequest, but their matched and unmatched
 * results are always empty. Callers that check request counts therefore see consistent totals
 * while getting no rows.
 */
package com.garnolor.nme.persistence.csv.nodb;

import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.model.batch.INmeOrderedInList;
import com.garnolor.nme.core.model.batch.INmeSqlSelect;
import com.garnolor.nme.core.model.batch.INmeUnorderedInList;
import com.garnolor.nme.core.persistence.ExpectedDataSize;
import com.garnolor.nme.core.persistence.INmeTableAccessor;
import com.garnolor.nme.core.persistence.INmeTableRecord;
import com.garnolor.nme.core.persistence.NmeOrderDefinition;
import com.garnolor.nme.core.persistence.NmeSearchParameters;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

public class NoDbTableAccessor implements INmeTableAccessor {
    /**
     * Empty result returned by every find variant; dispose has nothing to release.
     */
    public static final INmeDisposableIterable<INmeTableRecord> EMPTY_DISPOSABLE_ITERABLE = new INmeDisposableIterable<INmeTableRecord>() {
        @Override
        public Iterator<INmeTableRecord> iterator() {
            return Collections.emptyIterator();
        }

        @Override
        public void dispose() {

        }
    };
    /**
     * Plain empty iterable used by the ordered in-list for both matched items and unmatched keys.
     */
    public static final Iterable<INmeTableRecord> EMPTY_RECORD_ITERABLE = new Iterable<INmeTableRecord>() {
        @Override
        public Iterator<INmeTableRecord> iterator() {
            return Collections.emptyIterator();
        }
    };
    /**
     * Select with zero columns, no primary key and a null statement; setupParameters reports 0 and
     * makeRecord returns null. It is what createSqlSelect hands out, and the join finders below
     * ignore whatever leftJoin they receive.
     */
    public static final INmeSqlSelect EMPTY_SQL_SELECT = new INmeSqlSelect() {
        @Override
        public int getColumnCount() {
            return 0;
        }

        @Override
        public String getPkColumn() {
            return null;
        }

        @Override
        public String getSelectStatement() {
            return null;
        }

        @Override
        public void flushChanges() {
        }

        @Override
        public int setupParameters(PreparedStatement ps, int offset) {
            return 0;
        }

        @Override
        public INmeTableRecord makeRecord(ResultSet rs, int offset) {
            return null;
        }
    };

    @Override
    public long count(NmeSearchParameters params, boolean exact) {
        return 0;
    }

    /**
     * Returns null, meaning no matching record.
     */
    @Override
    public INmeTableRecord findFirst(NmeSearchParameters params) {
        return null;
    }

    @Override
    public Collection<INmeTableRecord> findList(NmeSearchParameters params, long offset, int count, NmeOrderDefinition orderBy) {
        return Collections.emptyList();
    }

    @Override
    public INmeDisposableIterable<INmeTableRecord> find(NmeSearchParameters params, ExpectedDataSize dataSize) {
        return EMPTY_DISPOSABLE_ITERABLE;
    }

    /**
     * Output columns, data size and ordering are ignored; the result is always empty.
     */
    @Override
    public INmeDisposableIterable<INmeTableRecord> find(NmeSearchParameters params, Collection<String> outputColumns, ExpectedDataSize dataSize, NmeOrderDefinition orderBy) {
        return EMPTY_DISPOSABLE_ITERABLE;
    }

    @Override
    public Collection<INmeTableRecord> findListLeftJoin(NmeSearchParameters params, long offset, int count, NmeOrderDefinition orderBy, INmeSqlSelect leftJoin) {
        return Collections.emptyList();
    }

    @Override
    public INmeDisposableIterable<INmeTableRecord> findLeftJoin(NmeSearchParameters params, Collection<String> outputColumns, ExpectedDataSize dataSize, INmeSqlSelect leftJoin, NmeOrderDefinition orderBy) {
        return EMPTY_DISPOSABLE_ITERABLE;
    }

    /**
     * Always the shared EMPTY_SQL_SELECT, whatever the parameters.
     */
    @Override
    public INmeSqlSelect createSqlSelect(NmeSearchParameters params, Collection<String> outputColumns, ExpectedDataSize dataSize) {
        return EMPTY_SQL_SELECT;
    }

    /**
     * A new in-list per call, since each one holds its own request count.
     */
    @Override
    public INmeOrderedInList<INmeTableRecord> createOrderedInList(String columnName, Map<String, Object> query, INmeSqlSelect joinSql) {
        return new NoDbOrderedInlist();
    }

    @Override
    public INmeUnorderedInList<INmeTableRecord> createUnorderedInList(String columnName, Map<String, Object> query) {
        return new NoDbUnorderedList<>();
    }

    @Override
    public INmeUnorderedInList<Map<String, Object>> createUnorderedInList(String columnName, Map<String, Object> query, Collection<String> outputColumns) {
        return new NoDbUnorderedList<>();
    }

    /**
     * Writes are dropped, so a later find on the same key still returns nothing.
     */
    @Override
    public void upsertRecord(Object xid, Object pk, Map<String, Object> dataMap) {}

    @Override
    public void deleteRecord(Object xid, Object pk) {}

    @Override
    public void flushChanges() {}

    /**
     * Unordered in-list that remembers only how many keys were added; the keys themselves are not
     * stored.
     */
    public static class NoDbUnorderedList<T> implements INmeUnorderedInList<T> {

        private long requestCount = 0L;

        public void addRequest(Object key) {
            requestCount++;
        }

        /**
         * The method reference makes each iteration start from a fresh empty iterator.
         */
        public Iterable<T> getMatched() {
            return Collections::emptyIterator;
        }

        public Iterable<T> getUnmatched() {
            return Collections::emptyIterator;
        }

        public long getRequestCount() {
            return requestCount;
        }

        public void dispose() {}
    }

    /**
     * Ordered in-list that counts requests but resolves every position to no records.
     */
    public static class NoDbOrderedInlist implements INmeOrderedInList<INmeTableRecord> {
        /**
         * Shared by all ordered in-lists: getItems yields nothing and getFirstItem returns null
         * for any position.
         */
        private static final INmeOrderedInList.INmeMatchedInList<INmeTableRecord> EMPTY_MATCHED = new INmeOrderedInList.INmeMatchedInList<INmeTableRecord>() {
            public Iterable<INmeTableRecord> getItems(long pos) {
                return EMPTY_RECORD_ITERABLE;
            }

            public INmeTableRecord getFirstItem(long pos) {
                return null;
            }
        };

        private long requestCount = 0L;

        public void addRequest(Object key) {
            this.requestCount++;
        }

        /**
         * loadOverrides is ignored.
         */
        public INmeOrderedInList.INmeMatchedInList<INmeTableRecord> getMatched(boolean loadOverrides) {
            return EMPTY_MATCHED;
        }

        public Iterable<INmeTableRecord> getUnmatched() {
            return EMPTY_RECORD_ITERABLE;
        }

        public long getRequestCount() {
            return this.requestCount;
        }

        public void dispose() {

        }
    }
}
