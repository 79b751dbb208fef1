/*
 * Exports instance-layer entities as batch data sources. It reuses the lookup and query flow of
 * LayerDataSourceBase and supplies only the instance-specific parts: entity lookup on the model's
 * instance layer, the instance accessor from the transaction, the two record queries and the
 * InstanceIterable wrapper. The optional source system name is resolved once in createProvider,
 * which the base class calls after checking the scope. It is then applied to every query through a
 * parameter interceptor.
 */
package com.garnolor.nme.engine.batch;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.batch.INmeBatchExportDataProvider;
import com.garnolor.nme.core.batch.INmeBatchExportDataProviderConfig;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeInstanceModel;
import com.garnolor.nme.core.model.INmeSourceSystem;
import com.garnolor.nme.core.model.SearchScope;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.internal.engine.batch.InstanceIterable;

import java.util.Collection;
import java.util.Map;

public class InstanceLayerDataSource extends LayerDataSourceBase implements INmeBatchExportDataProviderConfig {
    /**
     * Optional source system name; when null, queries get no source system parameter.
     */
    private String sourceSystem;

    /**
     * @return the sourceSystem
     */
    public String getSourceSystem() {
        return sourceSystem;
    }

    /**
     * @param aSourceSystem the sourceSystem to set
     */
    public void setSourceSystem(String aSourceSystem) {
        sourceSystem = aSourceSystem;
    }


    private static class Provider extends LayerDataSourceBase.ProviderBase<INmeInstanceEntity,INmeBatchInstanceRecord,INmeBatchInstanceAccessor> implements INmeBatchExportDataProvider {
        private final INmeInstanceModel layer;


        public Provider(INmeDataModel model, INmeSourceSystem ss, InstanceLayerDataSource config) {
            // The interceptor runs on the fresh parameter map of each query and adds the resolved
            // INmeSourceSystem object under eng_source_system; with no source system configured it
            // adds nothing, so the map stays empty.
            super(params -> {if(ss != null)params.put("eng_source_system", ss);}, config);
            // The instance layer is fetched once here and serves both single-entity lookups and
            // the list of defined data source names.
            layer = model.getInstanceLayer();
        }

        @Override
        protected InstanceIterable createRecordsIterable(INmeInstanceEntity entity, INmeDisposableIterable<INmeBatchInstanceRecord> recs) {
            return new InstanceIterable(entity, recs);
        }

        @Override
        protected INmeBatchInstanceAccessor getBatchAccessor(INmeInstanceEntity entity, INmeBatchTransaction trans) throws NmeException {
            return trans.getInstanceAccessor(entity);
        }

        @Override
        protected Collection<INmeInstanceEntity> getEntities() {
            return layer.getEntities();
        }

        @Override
        protected INmeInstanceEntity getEntity(String name) {
            return layer.getEntity(name);
        }

        /**
         * Used when column pruning in the base class returns a column list; the overload below is
         * used when pruning returns null.
         */
        @Override
        protected INmeDisposableIterable<INmeBatchInstanceRecord> findRecords(INmeBatchInstanceAccessor acc, Map<String, Object> params, SearchScope scope, Collection<String> columnNames) throws NmeException {
            return acc.findInstanceRecords(params, scope, columnNames);
        }

        @Override
        protected INmeDisposableIterable<INmeBatchInstanceRecord> findRecords(INmeBatchInstanceAccessor acc, Map<String, Object> params, SearchScope scope) throws NmeException {
            return acc.findRecords(params, scope);
        }

    }

    @Override
    protected INmeBatchExportDataProvider createProvider(INmeDataModel model, INmeConfigContext ctx) throws NmeConfigException {
        INmeSourceSystem ss = null;
        // A configured name that the instance layer cannot resolve is reported through ctx with
        // the unresolved name in the message.
        if(sourceSystem != null){
            ss = model.getInstanceLayer().getSourceSystemByName(sourceSystem);
            NmeConfigUtil.assertNotNull(ss, "Source system '"+sourceSystem+"' not found", ctx);
        }
        return new Provider(model, ss, this);
    }


}
