/*
 * Exposes the stored history of one master entity, found within a named master view, as a batch
 * export data source of column-name-to-value maps. createBatchInterface checks the entity name,
 * the view and the entity within that view, then builds a Provider. The Provider fetches the
 * history model from the history plugin component and the historized master entity. At export time
 * the Provider serves only its single data source name. It runs a time-window query in a new read
 * transaction and returns an iterable that converts records lazily. Disposing that iterable
 * releases the records and commits the transaction. Unlike the instance variant, it has no source
 * system filter.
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
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeMasterView;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.persistence.ExpectedDataSize;
import com.garnolor.nme.core.persistence.NmeSearchParameters;
import com.garnolor.nme.core.plugin.history.INmeHistory;
import com.garnolor.nme.core.plugin.history.INmeHistoryEntity;
import com.garnolor.nme.core.plugin.history.INmeHistoryMasterEntity;
import com.garnolor.nme.core.plugin.history.INmeHistoryMasterRecord;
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

public class HistoryMasterEntityDataSource implements INmeBatchExportDataProviderConfig {

    /**
     * An empty default makes the data source name equal to the bare entity name.
     */
    private String prefix = "";
    private String viewName;
    private String entity;

    @Override
    public INmeBatchExportDataProvider createBatchInterface(INmeDataModel model,
            INmeConfigContext ctx) throws NmeException {
        NmeConfigUtil.assertNotNull(entity, "Entity name is missing on master entity data source", ctx);
        // viewName has no separate check of its own. An unknown view is reported by the assertion
        // that follows, with the view name in the message.
        INmeMasterView masterView = model.getMasterModel().getMasterView(viewName);
        NmeConfigUtil.assertNotNull(masterView, "MasterView '" + viewName + "' does not exist on master layer", ctx);
        INmeMasterEntity masterType = masterView.getEntity(entity);
        NmeConfigUtil.assertNotNull(masterType, "Entity '" + entity + "' does not exist on masterView '" + viewName + "'", ctx);
        return new Provider(masterType, prefix, ctx);
    }

    private static class Provider implements INmeBatchExportDataProvider {
        
        private final String prefix;
        private final INmeMasterEntity masterType;
        private final INmeHistoryModel historyModel;
        private final INmeHistoryMasterEntity entity;
        

        /**
         * Construction fails with a config error if the history plugin did not register
         * INmeHistory in this context, or if this master entity is not historized.
         */
        public Provider(INmeMasterEntity masterType, String prefix, INmeConfigContext ctx) throws NmeConfigException {
            this.prefix = prefix;
            this.masterType = masterType;
            INmeHistory history = ctx.getComponentService(INmeHistory.class);
            NmeConfigUtil.assertNotNull(history, getClass().getName() + ": HistoryPlugin is missing", ctx);
            historyModel = history.getModel();
            entity = historyModel.getHistoryEntity(masterType);
            NmeConfigUtil.assertNotNull(entity, "MasterEntity " + masterType.getName() + " is not historized", ctx);
        }
        

        @Override
        public INmeDisposableIterable<Map<String, Object>> getDataSourceFor(String name, Map<String, String> parameters, Collection<String> columnNames, INmeBatchTransaction trans) throws NmeException {
            // Null is returned for every name except prefix plus the master entity name.
            if (!name.equals(prefix + masterType.getName())) {
                return null;
            }
            // The transaction opened here is committed only when the returned iterable is
            // disposed.
            INmeHistoryReadTransaction historyTransaction = historyModel.createReadTransaction();
            NmeSearchParameters search = NmeHistoryHelper.createTimeQuerySearch(parameters);
            // Only the time window narrows this query. Master history has no source system
            // parameter.
            INmeDisposableIterable<INmeHistoryMasterRecord> recs = historyTransaction.findMasterRecords(entity, search, ExpectedDataSize.LARGE);
            return new TheInstanceIterable(entity, historyTransaction, recs);
        }

        @Override
        public Set<String> getDefinedDataSourceNames() {
            // The single name here matches the name checked in getDataSourceFor.
            return Collections.singleton(prefix + masterType.getName());
        }
        
        /**
         * It is named like the instance variant but wraps master records. Each row carries the
         * entity columns, taken once at construction.
         */
        private static class TheInstanceIterable implements INmeDisposableIterable<Map<String,Object>> {
            private final INmeHistoryReadTransaction transaction;
            private final List<INmeHistoryEntity.INmeHistoryColumn> columns;
            private final INmeDisposableIterable<INmeHistoryMasterRecord> delegate;

            public TheInstanceIterable(INmeHistoryEntity entity, INmeHistoryReadTransaction transaction, INmeDisposableIterable<INmeHistoryMasterRecord> recs) {
                this.transaction = transaction;
                columns = entity.getColumns();
                this.delegate = recs;
            }

            @Override
            public Iterator<Map<String, Object>> iterator() {
                final Iterator<INmeHistoryMasterRecord> iterator = delegate.iterator();
                return new AbstractLazyIterator<Map<String,Object>>() {
                    @Override
                    protected Map<String, Object> loadNextElement() {
                        // Rows are built on demand. Null is returned once the records are
                        // exhausted.
                        if (iterator.hasNext()) {
                            INmeHistoryMasterRecord record = iterator.next();
                            Map<String, Object> dataMap = new HashMap<>();
                            for (INmeHistoryEntity.INmeHistoryColumn col : columns) {
                                String name = col.getName();
                                dataMap.put(name, record.getValue(name));
                            }
                            // Master rows get only id, validity bounds and the active flag, with
                            // none of the origin or source keys of instance rows. These keys are
                            // written after the entity columns, so they win on a name clash.
                            dataMap.put("id", record.getId());
                            dataMap.put("eng_valid_from", record.getValidFrom());
                            dataMap.put("eng_valid_to", record.getValidTo());
                            dataMap.put("eng_active", record.isActive());
                            return dataMap;
                        } else {
                            return null;
                        }
                    }                    
                };
            }

            @Override
            public void dispose() throws NmeException {
                // Records are released first, then the read transaction is committed.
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

    public String getViewName() {
        return viewName;
    }

    public void setViewName(String viewName) {
        this.viewName = viewName;
    }
}
