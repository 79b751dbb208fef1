/*
 * Serves queries for dataset-layer entities, whose rows come back as maps from column name to
 * value rather than engine records. Filters and ordering are converted by MdmFilterConverter, and
 * each row map is wrapped in a DatasetRecord that reads values straight from the map. findRecords
 * loads one page inside a transaction that it closes itself. getRecords streams rows lazily and
 * hands its still-open transaction, along with the underlying iterable, to NmeClosingIterable.
 */
package com.garnolor.nme.internal.engine.mda;

import com.garnolor.dqc.commons.iterator.AbstractLazyIterator;
import com.garnolor.dqc.commons.util.Value;
import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.INmeEngine;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.mda.api.IMdmEntityServiceApi;
import com.garnolor.nme.core.mda.api.IMdmFindResult;
import com.garnolor.nme.core.mda.api.IMdmRecord;
import com.garnolor.nme.core.mda.api.IMdmSecurityProvider;
import com.garnolor.nme.core.mda.api.MdmFindResultSimple;
import com.garnolor.nme.core.mda.api.filter.IMdmEntityFilter;
import com.garnolor.nme.core.mda.api.filter.IMdmFilterColumn;
import com.garnolor.nme.core.mda.api.filter.IMdmValueWithOverride;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.INmeDatasetEntity;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.INmeOverridableEntity;
import com.garnolor.nme.core.model.INmeRecordMetadata;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;
import com.garnolor.nme.core.model.trans.INmeRecordBase;
import com.garnolor.nme.core.persistence.INmeDatasetAccessor;
import com.garnolor.nme.core.persistence.NmeOrderDefinition;
import com.garnolor.nme.core.persistence.NmeSearchParameters;
import com.garnolor.rdm.sql.parser.RdmExprDatabaseType;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class MdmEntityServiceDatasetApi extends MdmEntityServiceAbstractApi<INmeDatasetAccessor> implements IMdmEntityServiceApi {
    public MdmEntityServiceDatasetApi(INmeEntityBase entity, INmeEngine engine, RdmExprDatabaseType dbType) {
        super(entity, engine, dbType);
    }

    @Override
    protected INmeDatasetAccessor getDatasetAccessor(INmeOnlineTransaction transaction) throws NmeException {
        // The entity is adapted to INmeDatasetEntity on each call so that the transaction can
        // return the matching dataset accessor.
        return transaction.getDatasetAccessor(entity.adapt(INmeDatasetEntity.class));
    }

    @Override
    public IMdmFindResult findRecords(IMdmEntityFilter filter, Collection<IMdmFilterColumn> columns, IMdmSecurityProvider securityProvider, boolean totalCount) {
        NmeSearchParameters search = MdmFilterConverter.convertFilter(filter, securityProvider, entity, dbType);
        // A null converted search is answered with the shared empty result before any transaction
        // is opened.
        if (search == null) return IMdmFindResult.EMPTY_RESULT;
        // The ordering is told whether the entity is overridable, which is tested by its runtime
        // type.
        NmeOrderDefinition orderBy = MdmFilterConverter.convertOrder(filter, entity instanceof INmeOverridableEntity);

        try (INmeOnlineTransaction transaction = engine.getDataModel().createTransaction();) {
            String idColumn = entity.adapt(INmeDatasetEntity.class).getIdColumn();
            INmeDatasetAccessor datasetAccessor = getDatasetAccessor(transaction);
            // The count query runs only when totalCount is set; otherwise -1 is reported as the
            // total.
            long countD = totalCount ? datasetAccessor.count(search, true) : -1;
            // Only the page selected by the filter's start and limit is loaded. Rows are wrapped
            // before the transaction closes, and each wrapper keeps a reference to its row map.
            Collection<Map<String, Object>> datasetRecords
                    = datasetAccessor.findList(search, filter.getStart(), filter.getLimit(), orderBy);
            List<DatasetRecord> dsMdmRecords = datasetRecords.stream()
                    .map(record -> new DatasetRecord(entity, record, idColumn))
                    .collect(Collectors.toList());
            return new MdmFindResultSimple(dsMdmRecords, countD);
        } catch (NmeException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public INmeDisposableIterable<? extends INmeRecordBase> getRecords(IMdmEntityFilter filter,
                                                      Collection<String> filterColumns,
                                                      IMdmSecurityProvider securityProvider) {

        NmeSearchParameters search = MdmFilterConverter.convertFilter(filter, securityProvider, entity, dbType);
        // Unlike findRecords, a null search yields null here rather than an empty result, so
        // callers must check for it.
        if (search == null) return null;
        Collection<String> columns = Lists.newLinkedList(filterColumns);
        NmeOrderDefinition orderBy = MdmFilterConverter.convertOrder(filter, entity instanceof INmeOverridableEntity);
        columns.addAll(entity.getEngineColumns().stream().map(IMdmFilterColumn::getName).collect(Collectors.toList()));
        try {
            // The transaction is not opened in try-with-resources, because on success it must stay
            // open while the caller iterates.
            INmeOnlineTransaction transaction = engine.getDataModel().createTransaction();
            try {
                String idColumn = entity.adapt(INmeDatasetEntity.class).getIdColumn();
                INmeDatasetAccessor datasetAccessor = getDatasetAccessor(transaction);
                INmeDisposableIterable<Map<String, Object>> datasetRecords = datasetAccessor.find(search, orderBy);
                // Ownership of the transaction passes to NmeClosingIterable here. Each iterator()
                // call wraps a new iterator over the same datasetRecords in a DatasetIterator.
                return new NmeClosingIterable<>(
                        transaction,
                        () -> new DatasetIterator(datasetRecords.iterator(), idColumn),
                        datasetRecords);
            } catch (NmeException e) {
                // Ownership has not passed yet, so the transaction is closed here and the
                // exception rethrown for the outer catch to wrap.
                transaction.close();
                throw e;
            }
        } catch (NmeException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Turns row maps into records one at a time as iteration advances, reusing the outer entity.
     */
    private class DatasetIterator extends AbstractLazyIterator<INmeRecordBase> {
        private final Iterator<Map<String, Object>> iterator;
        private final String idColumn;

        public DatasetIterator(Iterator<Map<String, Object>> iterator, String idColumn) {
            this.iterator = iterator;
            this.idColumn = idColumn;
        }

        @Override
        protected INmeRecordBase loadNextElement() {
            if (iterator.hasNext()) {
                return new DatasetRecord(entity, iterator.next(), idColumn);
            } else {
                // Returning null signals that the underlying rows are exhausted.
                return null;
            }
        }
    }

    /**
     * Read-only record over one row map, with no transaction, metadata or override data behind it.
     */
    private static class DatasetRecord implements IMdmRecord, INmeRecordBase {
        private final INmeEntityBase entity;
        private final Map<String, Object> record;
        private final String idColumn;

        public DatasetRecord(INmeEntityBase entity, Map<String, Object> record, String idColumn) {
            this.entity = entity;
            this.record = record;
            this.idColumn = idColumn;
        }

        @Override
        public boolean isActive() {
            // Dataset rows are always reported as active.
            return true;
        }

        @Override
        public INmeEntityBase getEntity() {
            return entity;
        }

        @Override
        public INmeOnlineTransaction getTransaction() {
            throw new UnsupportedOperationException("Dataset record does not provide transaction");
        }

        @Override
        public INmeRecordMetadata getMetadata() {
            throw new UnsupportedOperationException("Dataset record does not have metadata");
        }

        @Override
        public Object getValue(String columnName) {
            // A column missing from the map gives null, the same as a stored null.
            return record.get(columnName);
        }

        @Override
        public IMdmValueWithOverride getMdmValue(IMdmFilterColumn column) {
            return new IMdmValueWithOverride() {
                @Override
                public Object getValue() {
                    return record.get(column.getName());
                }

                @Override
                public Value<Object> getOriginalValue() {
                    // Dataset rows carry no override data, so the original value is null rather
                    // than a Value.
                    return null;
                }
            };
        }

        @Override
        public long getId() {
            // Without an id column the id is 0; otherwise the stored value is converted through
            // the LONG_INT column type and unboxed.
            if (idColumn == null) return 0;
            Object idValue = record.get(idColumn);
            return (Long) EntityColumnType.LONG_INT.fromObject(idValue);
        }
    }
}
