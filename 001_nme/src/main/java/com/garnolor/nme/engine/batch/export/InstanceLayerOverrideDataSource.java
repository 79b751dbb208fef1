/*
 * Exports overridden records of instance-layer entities through the shared LayerDataSourceBase
 * machinery. DataProvider gives the base class the layer's entities and their batch accessors.
 * Whatever parameters, scope or columns the base passes, it always asks the accessor for
 * overridden records. Each record becomes a map that, for every override column of its entity,
 * also carries an override flag and, when overridden, the original value.
 */
package com.garnolor.nme.engine.batch.export;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.batch.INmeBatchExportDataProvider;
import com.garnolor.nme.core.batch.INmeBatchExportDataProviderConfig;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeInstanceModel;
import com.garnolor.nme.core.model.NmeOverrideColumn;
import com.garnolor.nme.core.model.SearchScope;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.trans.NmeOverrideValue;
import com.garnolor.nme.engine.batch.LayerDataSourceBase;
import com.garnolor.nme.internal.engine.batch.InstanceIterable;

import java.util.Collection;
import java.util.Map;

/**
 * Data source from the instance layer.
 *
 *
 */
public class InstanceLayerOverrideDataSource extends LayerDataSourceBase implements INmeBatchExportDataProviderConfig {

    @Override
    protected INmeBatchExportDataProvider createProvider(INmeDataModel dataModel, INmeConfigContext ctx) {
        // A new provider is created per call, bound to this configuration and to the model's
        // instance layer.
        return new DataProvider(dataModel, this);
    }

    /**
     * Data provider.
     */
    private static class DataProvider extends LayerDataSourceBase.ProviderBase<INmeInstanceEntity, INmeBatchInstanceRecord, INmeBatchInstanceAccessor> implements INmeBatchExportDataProvider {

        private final INmeInstanceModel layer;
        
        public DataProvider(INmeDataModel model, InstanceLayerOverrideDataSource config) {
            // The parameter handler given to the base does nothing with the parameters.
            super(params -> {}, config);
            layer = model.getInstanceLayer();
        }

        @Override
        protected INmeDisposableIterable<Map<String, Object>> createRecordsIterable(INmeInstanceEntity entity, INmeDisposableIterable<INmeBatchInstanceRecord> recs) {
            // Read once per iterable and reused for every record it converts.
            final Collection<NmeOverrideColumn> overrideColumns = entity.getOverrideColumns();

            return new InstanceIterable(entity, recs) {

                @Override
                protected Map<String, Object> convert(INmeBatchInstanceRecord rec) {
                    Map<String, Object> ret = super.convert(rec);
                    for (NmeOverrideColumn overrideColumn : overrideColumns) {
                        NmeOverrideValue overrideValue = rec.getOverride(overrideColumn.getName());
                        // Without an override, only the flag is written as false and origName is
                        // left untouched.
                        if (overrideValue == null) {
                            ret.put(overrideColumn.overName, false);
                        } else {
                            // With an override, the flag becomes true and the pre-override value
                            // is stored under origName beside the value produced by super.convert.
                            ret.put(overrideColumn.overName, true);
                            ret.put(overrideColumn.origName, overrideValue.getOriginalValue());
                        }
                    }
                    return ret;
                }

            };
        }

        /**
         * Both overloads ignore params, scope and columnNames, so base-class conditions, scope and
         * column pruning do not narrow this export.
         */
        @Override
        protected INmeDisposableIterable<INmeBatchInstanceRecord> findRecords(INmeBatchInstanceAccessor acc, Map<String, Object> params, SearchScope scope,
                Collection<String> columnNames)
                        throws NmeException {
            return acc.findOverriddenRecords();
        }

        @Override
        protected INmeDisposableIterable<INmeBatchInstanceRecord> findRecords(INmeBatchInstanceAccessor acc, Map<String, Object> params, SearchScope scope) throws NmeException {
            return acc.findOverriddenRecords();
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
    }

}
