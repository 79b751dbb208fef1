/*
 * Turns a disposable source of batch records for one entity into a lazy sequence of
 * column-name-to-value maps. Each call to iterator wraps a fresh record iterator in
 * BatchRecordIterator. That iterator passes records through isAcceptable and turns the accepted
 * ones into maps with convert. Subclasses decide which columns are read, which are skipped and
 * which extra entries are added. dispose is forwarded to the record source.
 */
package com.garnolor.nme.internal.engine.batch;

import com.garnolor.dqc.commons.iterator.AbstractLazyIterator;
import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeColumnBase;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.batch.INmeBatchRecordBase;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class BatchRecordsIterable<TYPE extends INmeEntityBase, RECORD extends INmeBatchRecordBase, COLUMN extends INmeColumnBase> implements INmeDisposableIterable<Map<String, Object>> {
    protected final INmeDisposableIterable<RECORD> recs;
    protected final TYPE entity;

    public BatchRecordsIterable(TYPE type, INmeDisposableIterable<RECORD> recs) {
        this.entity = type;
        this.recs = recs;
    }

    public void dispose() throws NmeException {
        this.recs.dispose();
    }

    /**
     * Each call starts a new pass over a new iterator from the record source; nothing is cached
     * between passes.
     */
    public Iterator<Map<String, Object>> iterator() {
        return new BatchRecordIterator(this.recs.iterator());
    }

    protected abstract boolean skipColumn(COLUMN column);

    protected abstract void additionalReturnValues(RECORD record, Map<String, Object> ret);

    protected abstract Collection<? extends COLUMN> getColumns();

    /**
     * Builds the map in a fixed order: "id", then every non-skipped column whose value is not
     * null, then "eng_active", then the subclass extras. A later put overwrites an earlier one, so
     * a column named "eng_active" or "id" would be replaced by these fixed entries. Columns with a
     * null value are left out rather than stored as null.
     */
    protected Map<String, Object> convert(RECORD record) {
        HashMap<String, Object> ret = new HashMap<>();
        ret.put("id", record.getId());
        Iterator<? extends COLUMN> columnIterator = this.getColumns().iterator();

        while(columnIterator.hasNext()) {
            COLUMN column = columnIterator.next();
            if (!this.skipColumn(column)) {
                String name = column.getName();
                Object value = record.getValue(name);
                if (value != null) {
                    ret.put(name, value);
                }
            }
        }

        ret.put("eng_active", record.isActive());
        this.additionalReturnValues(record, ret);
        return ret;
    }

    /**
     * The default accepts every record; a subclass can override this to filter records out before
     * convert runs.
     */
    protected boolean isAcceptable(RECORD record) {
        return true;
    }

    protected class BatchRecordIterator extends AbstractLazyIterator<Map<String, Object>> {
        private final Iterator<RECORD> iterator;

        public BatchRecordIterator(Iterator<RECORD> iterator) {
            this.iterator = iterator;
        }

        protected Map<String, Object> loadNextElement() {
            // Skips records that are not acceptable; null marks the end of iteration
            while(this.iterator.hasNext()) {
                RECORD record = this.iterator.next();
                if (BatchRecordsIterable.this.isAcceptable(record)) {
                    return BatchRecordsIterable.this.convert(record);
                }
            }

            return null;
        }
    }
}
