/*
 * Holds a table as a map from primary-key value to row map and answers queries by scanning every
 * row. Each match is wrapped in a new InMemoryRecord over the same row map, optionally sorted on
 * one column and then sliced for paging. Inserts and updates replace whole rows in place, and the
 * updater it hands out writes through immediately.
 */
package com.garnolor.nme.persistence.memory;

import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.reflect.ObjectUtils;
import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.persistence.INmeSimpleTable;
import com.garnolor.nme.core.persistence.INmeTableRecord;
import com.garnolor.nme.core.persistence.NmeOrderDefinition;
import com.garnolor.nme.core.persistence.NmeSortType;
import com.garnolor.nme.io.memory.NmeInMemoryDisposableIterable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * In-memory table. Will be likely slow for big number of records.
 */
public class InMemorySimpleTable implements INmeSimpleTable {
    private final String name;
    private final String pkColumn;
    /**
     * HashMap iteration order is unspecified, so unsorted query results come back in no fixed
     * order.
     */
    private final Map<Object, Map<String, Object>> records = new HashMap<Object, Map<String, Object>>();

    public InMemorySimpleTable(String name, String pkColumn) {
        this.name = name;
        this.pkColumn = pkColumn;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int count() {
        return records.size();
    }

    @Override
    public INmeTableRecord findByPk(Object value) {
        // An absent key yields null rather than an empty record.
        Map<String, Object> data = records.get(value);
        if (data == null)
            return null;
        return new InMemoryRecord(data);
    }

    @Override
    public List<INmeTableRecord> findList(Map<String, Object> attrs) throws NmeException {
        return findList(attrs, (NmeOrderDefinition) null);
    }

    @Override
    public List<INmeTableRecord> findList(Map<String, Object> attrs, long offset, int count, NmeOrderDefinition orderBy) {
        // With an order given, offset must be non-negative and count positive; with no order the
        // check passes for any offset and count.
        AssertUtil.assertTrue(orderBy == null || (offset >= 0 && count > 0), "paging requires orderBy");
        List<INmeTableRecord> result = findList(attrs, orderBy);
        int from = (int) offset;
        // Example: 10 matches, offset 8, count 5 gives to = min(13, 10) = 10, so rows 8 and 9 are
        // returned.
        int to = Math.min((int) offset + count, result.size());
        // An offset past the end, such as 12 of 10, returns an empty list; an offset equal to the
        // size reaches subList and also yields an empty view.
        if(from > result.size()) {
            return Collections.emptyList();
        }
        // The returned list is a view backed by the freshly built result list.
        return result.subList(from, to);
    }

    public INmeDisposableIterable<INmeTableRecord> find(Map<String, Object> attrs, NmeOrderDefinition orderBy) {
        List<INmeTableRecord> result = findList(attrs, orderBy);
        return new NmeInMemoryDisposableIterable(result);
    }

    /**
     * A row is selected only when every criterion equals the row's value under
     * ObjectUtils.objectsEqual; a column missing from the row reads as null, and an empty criteria
     * map selects all rows.
     */
    private List<INmeTableRecord> findList(Map<String, Object> attrs, NmeOrderDefinition orderBy) {
        List<INmeTableRecord> result = new ArrayList<INmeTableRecord>();
        for (Map<String, Object> record : records.values()) {
            boolean selected = true;
            for (Map.Entry<String, Object> criteria : attrs.entrySet()) {
                if (!ObjectUtils.objectsEqual(record.get(criteria.getKey()), criteria.getValue())) {
                    selected = false;
                    break;
                }
            }
            if (selected)
                result.add(new InMemoryRecord(record));
        }
        if (orderBy != null)
            Collections.sort(result, new InMemoryRecordsComparator(orderBy));
        return result;
    }

    public void insertRecord(Map<String, Object> dataMap) {
        // The key comes from the row's own pkColumn value, so inserting a second row with the same
        // key replaces the first.
        records.put(dataMap.get(pkColumn), dataMap);
    }

    public void updateRecord(Object pkValue, Map<String, Object> dataMap) {
        // The whole row map is replaced, not merged, and a key not yet present simply adds a new
        // row.
        records.put(pkValue, dataMap);
    }

    @Override
    public INmeSimpleTableUpdater createUpdater(Collection<String> columnNames) throws NmeException {
        // The column names are not used; each update is applied at once, so finish and dispose
        // have nothing to do.
        return new INmeSimpleTableUpdater() {
            public void addRecordUpdate(Object pkValue, Map<String, Object> dataMap) throws NmeException {
                updateRecord(pkValue, dataMap);
            }

            public void finish() {
            }

            public void dispose() {
            }
        };
    }

    private static class InMemoryRecordsComparator implements Comparator<INmeTableRecord> {
        private final String columnName;
        /**
         * Holds 1 for ASC and -1 for DESC; compare multiplies its result by it to reverse the
         * order.
         */
        private final int sortType;

        public InMemoryRecordsComparator(NmeOrderDefinition orderBy) {
            this.columnName = orderBy.getColumnName();
            if (orderBy.getSortType() == NmeSortType.ASC)
                this.sortType = 1;
            else if (orderBy.getSortType() == NmeSortType.DESC)
                this.sortType = -1;
            else
                throw new IllegalArgumentException("Unknown sort type" + orderBy.getSortType());
        }

        public int compare(INmeTableRecord rec1, INmeTableRecord rec2) {
            // Column values must implement Comparable, otherwise the cast throws
            // ClassCastException.
            Comparable val1 = (Comparable) rec1.getValue(columnName);
            Comparable val2 = (Comparable) rec2.getValue(columnName);
            // With ASC a null first value returns 1, so nulls sort after all non-null values; with
            // DESC the sign flips and nulls come first.
            if (val1 == null && val2 == null)
                return 0;
            else if (val1 == null)
                return this.sortType;
            else if (val2 == null)
                return (-1) * this.sortType;
            else
                return val1.compareTo(val2) * sortType;
        }
    }
}
