/*
 * Reads instance and master history rows through a persistence transaction and turns each table
 * row into a history record object. Each find method gets the entity's table accessor and runs
 * either a streaming find or a paged findList. The result is wrapped in TheIterable, whose
 * iterator decodes rows one at a time as the caller advances; the anonymous subclasses only choose
 * which record class to build. commit and rollback go straight to the wrapped transaction.
 */
package com.garnolor.nme.history.model.trans;

import com.garnolor.dqc.commons.iterator.AbstractLazyIterator;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeOriginId;
import com.garnolor.nme.core.persistence.ExpectedDataSize;
import com.garnolor.nme.core.persistence.INmePersistentTransaction;
import com.garnolor.nme.core.persistence.INmeTableAccessor;
import com.garnolor.nme.core.persistence.INmeTableRecord;
import com.garnolor.nme.core.persistence.NmeOrderDefinition;
import com.garnolor.nme.core.persistence.NmeSearchParameters;
import com.garnolor.nme.core.plugin.history.INmeHistoryEntity;
import com.garnolor.nme.core.plugin.history.INmeHistoryInstanceEntity;
import com.garnolor.nme.core.plugin.history.INmeHistoryMasterEntity;
import com.garnolor.nme.core.plugin.history.INmeHistoryReadTransaction;
import com.garnolor.nme.history.model.INmeHistoryEntityEx;
import com.garnolor.nme.history.model.NmeHistoryModel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implementation of history read transaction.
 */
public class NmeHistoryReadTransaction implements INmeHistoryReadTransaction {

    private final NmeHistoryModel model;

    private final INmePersistentTransaction transaction;

    public NmeHistoryReadTransaction(NmeHistoryModel model, INmePersistentTransaction transaction) {
        this.model = model;
        this.transaction = transaction;
    }

    @Override
    public void commit() throws NmeException {
        transaction.commit();
    }

    @Override
    public void rollback() throws NmeException {
        transaction.rollback();
    }

    /**
     * Streaming variant: the returned iterable holds the open find result, and disposing it
     * disposes that result. The entity must also implement INmeHistoryEntityEx, or the cast throws
     * ClassCastException.
     */
    @Override
    public INmeDisposableIterable<com.garnolor.nme.core.plugin.history.INmeHistoryInstanceRecord> findInstanceRecords(INmeHistoryInstanceEntity entity,
            NmeSearchParameters search, ExpectedDataSize dataSize) throws NmeException {
        INmeTableAccessor acc = transaction.getTableAccessor(entity.getTable());
        final INmeDisposableIterable<INmeTableRecord> records = acc.find(search, dataSize);
        final INmeHistoryEntityEx historyEntity = (INmeHistoryEntityEx) entity;
        return new TheIterable<com.garnolor.nme.core.plugin.history.INmeHistoryInstanceRecord>(historyEntity, records) {

            @Override
            protected com.garnolor.nme.core.plugin.history.INmeHistoryInstanceRecord convert(long id, Date validFrom, Date validTo, INmeTableRecord record,
                    Map<String, Object> dataMap) {
                // eng_origin holds a numeric origin code that the entity's base entity turns back
                // into an origin id.
                INmeOriginId origin = entity.getEntity().getOriginIdByCode((Long) record.getValue("eng_origin"));
                return new NmeHistoryInstanceRecord(id, validFrom, validTo, origin, dataMap);
            }

        };
    }

    /**
     * Paged variant: findList returns a Collection already in memory, so it is wrapped in
     * TheCollectionIterable, whose dispose does nothing.
     */
    @Override
    public INmeDisposableIterable<com.garnolor.nme.core.plugin.history.INmeHistoryInstanceRecord> findInstanceRecords(INmeHistoryInstanceEntity entity,
            NmeSearchParameters search, long offset, int count, NmeOrderDefinition orderBy) throws NmeException {
        INmeTableAccessor acc = transaction.getTableAccessor(entity.getTable());
        final Collection<INmeTableRecord> records = acc.findList(search, offset, count, orderBy);
        final INmeHistoryEntityEx historyEntity = (INmeHistoryEntityEx) entity;
        return new TheIterable<com.garnolor.nme.core.plugin.history.INmeHistoryInstanceRecord>(historyEntity, new TheCollectionIterable(records)) {

            @Override
            protected com.garnolor.nme.core.plugin.history.INmeHistoryInstanceRecord convert(long id, Date validFrom, Date validTo, INmeTableRecord record,
                    Map<String, Object> dataMap) {
                INmeOriginId origin = entity.getEntity().getOriginIdByCode((Long) record.getValue("eng_origin"));
                return new NmeHistoryInstanceRecord(id, validFrom, validTo, origin, dataMap);
            }

        };
    }

    /**
     * Same as the streaming instance lookup, but builds master records and resolves no origin.
     */
    @Override
    public INmeDisposableIterable<com.garnolor.nme.core.plugin.history.INmeHistoryMasterRecord> findMasterRecords(INmeHistoryMasterEntity entity,
            NmeSearchParameters search, ExpectedDataSize dataSize) throws NmeException {
        INmeTableAccessor acc = transaction.getTableAccessor(entity.getTable());
        final INmeDisposableIterable<INmeTableRecord> records = acc.find(search, dataSize);
        final INmeHistoryEntityEx historyEntity = (INmeHistoryEntityEx) entity;
        return new TheIterable<com.garnolor.nme.core.plugin.history.INmeHistoryMasterRecord>(historyEntity, records) {

            @Override
            protected com.garnolor.nme.core.plugin.history.INmeHistoryMasterRecord convert(long id, Date validFrom, Date validTo, INmeTableRecord record,
                    Map<String, Object> dataMap) {
                return new NmeHistoryMasterRecord(id, validFrom, validTo, dataMap);
            }

        };
    }

    /**
     * Paged master lookup; the collection is wrapped the same way as for instance records.
     */
    @Override
    public INmeDisposableIterable<com.garnolor.nme.core.plugin.history.INmeHistoryMasterRecord> findMasterRecords(INmeHistoryMasterEntity entity,
            NmeSearchParameters search, long offset, int count, NmeOrderDefinition orderBy) throws NmeException {
        INmeTableAccessor acc = transaction.getTableAccessor(entity.getTable());
        final Collection<INmeTableRecord> records = acc.findList(search, offset, count, orderBy);
        final INmeHistoryEntityEx historyEntity = (INmeHistoryEntityEx) entity;
        return new TheIterable<com.garnolor.nme.core.plugin.history.INmeHistoryMasterRecord>(historyEntity, new TheCollectionIterable(records)) {

            @Override
            protected com.garnolor.nme.core.plugin.history.INmeHistoryMasterRecord convert(long id, Date validFrom, Date validTo, INmeTableRecord record,
                    Map<String, Object> dataMap) {
                return new NmeHistoryMasterRecord(id, validFrom, validTo, dataMap);
            }

        };
    }

    /**
     * Adapts an in-memory collection to INmeDisposableIterable; there is nothing to release, so
     * dispose is empty.
     */
    private static class TheCollectionIterable implements INmeDisposableIterable<INmeTableRecord> {

        private final Iterable<INmeTableRecord> records;

        public TheCollectionIterable(Iterable<INmeTableRecord> records) {
            this.records = records;
        }

        @Override
        public void dispose() {
        }

        @Override
        public Iterator<INmeTableRecord> iterator() {
            return records.iterator();
        }
    }

    /**
     * Shared decoding for all four find methods: reads the row's format id, its BLOB and its plain
     * columns, and hands the assembled values to convert for the concrete record type.
     */
    private static abstract class TheIterable<T> implements INmeDisposableIterable<T> {

        private final INmeHistoryEntityEx entity;

        /**
         * Fetched once per iterable; these columns are stored as ordinary table columns and are
         * copied into each decoded map.
         */
        private final List<INmeHistoryEntity.INmeHistoryColumn> searchableColumns;

        private final INmeDisposableIterable<INmeTableRecord> delegate;

        public TheIterable(INmeHistoryEntityEx entity, INmeDisposableIterable<INmeTableRecord> records) {
            this.entity = entity;
            this.searchableColumns = entity.getColumnsSearchable();
            this.delegate = records;
        }

        /**
         * Each call starts a new pass over the delegate; rows are decoded lazily, one per step, so
         * a row that fails to decode surfaces only when it is reached.
         */
        @Override
        public Iterator<T> iterator() {
            final Iterator<INmeTableRecord> iterator = delegate.iterator();
            return new AbstractLazyIterator<T>() {

                @Override
                protected T loadNextElement() {
                    if (iterator.hasNext()) {
                        INmeTableRecord record = iterator.next();
                        try {
                            // format_id selects the serializer, so rows written under different
                            // formats can be mixed in one result; it must be non-null, since it is
                            // unboxed.
                            long formatId = (Long) record.getValue("format_id");
                            INmeHistorySerializer serializer = entity.getBlobSerializer(formatId);
                            ByteArrayInputStream bios = new ByteArrayInputStream((byte[]) record.getValue("eng_blob"));
                            Map<String, Object> dataMap = serializer.deserialize(bios);
                            // Searchable column values are put after deserialization, so they
                            // overwrite any BLOB value of the same name.
                            for (INmeHistoryEntity.INmeHistoryColumn col : searchableColumns) {
                                String name = col.getName();
                                dataMap.put(name, record.getValue(name));
                            }
                            long id = (Long) record.getValue("id");
                            Date validFrom = (Date) record.getValue("eng_valid_from");
                            Date validTo = (Date) record.getValue("eng_valid_to");
                            return convert(id, validFrom, validTo, record, dataMap);
                        } catch (IOException | NmeException e) {
                            throw new WrappingRuntimeException(e);
                        }
                    }
                    // Reached once the delegate has no more rows.
                    return null;
                }
            };
        }

        @Override
        public void dispose() throws NmeException {
            // Releases only the delegate; for paged results this is the no-op of
            // TheCollectionIterable.
            delegate.dispose();
        }

        /**
         * Builds the concrete record; record is passed for columns not already in dataMap, such as
         * eng_origin.
         */
        protected abstract T convert(long id, Date validFrom, Date validTo, INmeTableRecord record, Map<String, Object> dataMap);
    }
}
