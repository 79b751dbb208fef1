/*
 * Exposes the stored history of one instance-layer entity as a batch export data source, producing
 * one column-name-to-value map per history record. createBatchInterface validates the configured
 * entity name, that the entity exists, and the source system if one is set, then builds a
 * Provider. The Provider looks up the history plugin's model and fails configuration if the entity
 * is not historized. At export time it answers for a single data source name. It opens a history
 * read transaction and queries with the time window and optional source system filter. Rows are
 * converted lazily by an iterable whose dispose releases the records and then commits the
 * transaction.
 */
package com.garnolor.nme.history.batch;

import com.garnolor.dqc.commons.iterator.AbstractLazyIterator;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.batch.INmeBatchExportDataProvider;
import com.garnolor.nme.core.batch.INmeBatchExportDataProviderConfig;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeSourceSystem;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.persistence.ExpectedDataSize;
import com.garnolor.nme.core.persistence.NmeSearchParameters;
import com.garnolor.nme.core.plugin.history.INmeHistory;
import com.garnolor.nme.core.plugin.history.INmeHistoryEntity;
import com.garnolor.nme.core.plugin.history.INmeHistoryInstanceEntity;
import com.garnolor.nme.core.plugin.history.INmeHistoryInstanceRecord;
import com.garnolor.nme.core.plugin.history.INmeHistoryModel;
import com.garnolor.nme.core.plugin.history.INmeHistoryReadTransaction;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.history.NmeHistoryHelper;
import com.garnolor.nme.io.DisposableHolder;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HistoryInstanceEntityDataSource implements INmeBatchExportDataProviderConfig {

    /**
     * An empty default makes the data source name equal to the bare entity name.
     */
    private String prefix = "";
    private String entity;
    private String sourceSystem;

    @Override
    public INmeBatchExportDataProvider createBatchInterface(INmeDataModel model,
            INmeConfigContext ctx) throws NmeException {
        NmeConfigUtil.assertNotNull(entity, "Entity name is missing on master entity data source", ctx);
        INmeInstanceEntity instanceType = model.getInstanceLayer().getEntity(entity);
        NmeConfigUtil.assertNotNull(instanceType, "Entity '" + entity + "' does not exist on instance layer", ctx);
        // The source system is optional. When set, only its existence is checked here, and the
        // name string rather than the looked-up object is passed on for filtering.
        if (sourceSystem != null) {
            INmeSourceSystem ss = model.getInstanceLayer().getSourceSystemByName(sourceSystem);
            NmeConfigUtil.assertNotNull(ss, "Source system '" + sourceSystem + "' not found", ctx);
        }
        return new Provider(instanceType, prefix, sourceSystem, ctx);
    }

    private static class Provider implements INmeBatchExportDataProvider {
        
        private final String prefix;
        private final INmeInstanceEntity instanceType;
        private final INmeHistoryModel historyModel;
        private final INmeHistoryInstanceEntity entity;
        private final String sourceSystem;
        

        /**
         * Construction fails with a config error if no INmeHistory component was registered in
         * this context, or if the history model has no history entity for this instance type.
         */
        public Provider(INmeInstanceEntity instanceType, String prefix, String sourceSystem, INmeConfigContext ctx) throws NmeConfigException {
            this.prefix = prefix;
            this.instanceType = instanceType;
            INmeHistory history = ctx.getComponentService(INmeHistory.class);
            NmeConfigUtil.assertNotNull(history, getClass().getName() + ": HistoryPlugin is missing", ctx);
            historyModel = history.getModel();
            this.sourceSystem = sourceSystem;
            entity = historyModel.getHistoryEntity(instanceType);
            NmeConfigUtil.assertNotNull(entity, "InstanceEntity " + instanceType.getName() + " is not historized", ctx);
        }
        

        @Override
        public INmeDisposableIterable<Map<String, Object>> getDataSourceFor(String name, Map<String, String> parameters, Collection<String> columnNames, INmeBatchTransaction trans) throws NmeException {
            // Only the one exact name is served; any other name yields null. For example, with
            // prefix "hist_" and entity "Customer", only "hist_Customer" returns data.
            if (!name.equals(prefix + instanceType.getName())) {
                return null;
            }
            // The read transaction is owned by the returned iterable and is committed only in its
            // dispose. A caller that never disposes the result leaves the transaction open.
            INmeHistoryReadTransaction historyTransaction = historyModel.createReadTransaction();
            NmeSearchParameters search = NmeHistoryHelper.createTimeQuerySearch(parameters);
            if (sourceSystem != null) {
                // The source system filter is added after the time window conditions and matches
                // on the source system name.
                search.addParameter("eng_source_system", sourceSystem);
            }
            INmeDisposableIterable<INmeHistoryInstanceRecord> recs = historyTransaction.findInstanceRecords(entity, search, ExpectedDataSize.LARGE);
            return new TheInstanceIterable(entity, historyTransaction, recs);
        }

        @Override
        public Set<String> getDefinedDataSourceNames() {
            // The single name here is built the same way as the name accepted in getDataSourceFor.
            return Collections.singleton(prefix + instanceType.getName());
        }
        
        private static class TheInstanceIterable implements INmeDisposableIterable<Map<String,Object>> {
            private final INmeHistoryReadTransaction transaction;
            private final List<INmeHistoryEntity.INmeHistoryColumn> columns;
            private final INmeDisposableIterable<INmeHistoryInstanceRecord> delegate;

            /**
             * The column list is taken once from the entity. Every row therefore has the same
             * entity columns plus the fixed engine keys.
             */
            public TheInstanceIterable(INmeHistoryEntity entity, INmeHistoryReadTransaction transaction, INmeDisposableIterable<INmeHistoryInstanceRecord> delegate) {
                this.transaction = transaction;
                columns = entity.getColumns();
                this.delegate = delegate;
            }

            @Override
            public Iterator<Map<String, Object>> iterator() {
                final Iterator<INmeHistoryInstanceRecord> iterator = delegate.iterator();
                return new AbstractLazyIterator<Map<String,Object>>() {
                    @Override
                    protected Map<String, Object> loadNextElement() {
                        // Records are converted one at a time as the consumer advances. Null is
                        // returned once the underlying records are exhausted.
                        if (iterator.hasNext()) {
                            INmeHistoryInstanceRecord record = iterator.next();
                            Map<String, Object> dataMap = new HashMap<>();
                            for (INmeHistoryEntity.INmeHistoryColumn col : columns) {
                                String name = col.getName();
                                dataMap.put(name, record.getValue(name));
                            }
                            // Engine keys are put after the entity columns. An entity column named
                            // "id" or matching one of these keys would be overwritten in the map.
                            dataMap.put("id", record.getId());
                            dataMap.put("eng_valid_from", record.getValidFrom());
                            dataMap.put("eng_valid_to", record.getValidTo());
                            // Each record is expected to carry an origin with a system; a null
                            // origin or system would throw here while reading.
                            dataMap.put("eng_origin", record.getOrigin().getName());
                            dataMap.put("eng_source_system", record.getOrigin().getSystem().getName());
                            dataMap.put("eng_active", record.isActive());
                            dataMap.put("eng_source_timestamp", record.getSourceTimestamp());
                            return dataMap;
                        } else {
                            return null;
                        }
                    }                    
                };
            }

            @Override
            public void dispose() throws NmeException {
                // The record iterable is released before the transaction commits, so the commit
                // happens after the record stream is done.
                DisposableHolder.safeDispose(delegate);
                transaction.commit();
            }
        }        
    }


    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getSourceSystem() {
        return sourceSystem;
    }

    public void setSourceSystem(String sourceSystem) {
        this.sourceSystem = sourceSystem;
    }
    
    

}
