/*
 * Exports only the records of a named master view that carry overrides. Each record becomes a map
 * that also tells, for every override column of its entity, whether that column is overridden and
 * what its original value was. The configured view name is read when the base class calls
 * createProvider and passed to a private provider. That provider resolves the view once, then
 * gives the base class the view's entities, one master accessor per entity from the batch
 * transaction, the record source and the row conversion below.
 */
package com.garnolor.nme.engine.batch.export;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.batch.INmeBatchExportDataProvider;
import com.garnolor.nme.core.batch.INmeBatchExportDataProviderConfig;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeMasterView;
import com.garnolor.nme.core.model.NmeOverrideColumn;
import com.garnolor.nme.core.model.SearchScope;
import com.garnolor.nme.core.model.batch.INmeBatchMasterAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchMasterRecord;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.trans.NmeOverrideValue;
import com.garnolor.nme.engine.batch.LayerDataSourceBase;
import com.garnolor.nme.internal.engine.batch.MasterIterable;

import java.util.Collection;
import java.util.Map;

/**
 * Export data source producing overridden records for entities of given master view.
 */
public class MasterLayerOverrideDataSource extends LayerDataSourceBase implements INmeBatchExportDataProviderConfig {

    /**
     * Read only when createProvider runs, so changing it afterwards does not affect a provider
     * that already exists.
     */
    private String viewName;

    public String getViewName() {
        return viewName;
    }

    public void setViewName(final String viewName) {
        this.viewName = viewName;
    }

    @Override
    protected INmeBatchExportDataProvider createProvider(final INmeDataModel dataModel, INmeConfigContext ctx) {
        return new DataProvider(dataModel, this, viewName);
    }

    private static class DataProvider extends ProviderBase<INmeMasterEntity, INmeBatchMasterRecord, INmeBatchMasterAccessor>
            implements INmeBatchExportDataProvider {

        private final INmeMasterView masterView;

        public DataProvider(final INmeDataModel model, final MasterLayerOverrideDataSource config, final String viewName) {
            // The base constructor receives a lambda that does nothing with its argument.
            super(params -> {
            }, config);
            // The view is resolved once here, and getEntities and getEntity answer from this
            // resolved view.
            this.masterView = model.getMasterModel().getMasterView(viewName);
        }

        @Override
        protected INmeDisposableIterable<Map<String, Object>> createRecordsIterable(
                final INmeMasterEntity entity,
                final INmeDisposableIterable<INmeBatchMasterRecord> recs) {
            // Fetched once per entity rather than once per record, so every converted record of
            // this entity uses the same column list.
            final Collection<NmeOverrideColumn> overrideColumns = entity.getOverrideColumns();
            return new MasterIterable(entity, recs) {
                @Override
                protected Map<String, Object> convert(INmeBatchMasterRecord rec) {
                    // The base conversion comes first, then the override entries are added.
                    // Example: take an override column whose overName is F and origName is R. A
                    // record overridden on that column with original value 5 gets F=true and R=5.
                    // A record without that override gets only F=false and no R entry.
                    final Map<String, Object> ret = super.convert(rec);
                    for (NmeOverrideColumn overrideColumn : overrideColumns) {
                        final NmeOverrideValue overrideValue = rec.getOverride(overrideColumn.getName());
                        if (overrideValue == null) {
                            ret.put(overrideColumn.overName, false);
                        } else {
                            ret.put(overrideColumn.overName, true);
                            ret.put(overrideColumn.origName, overrideValue.getOriginalValue());
                        }
                    }
                    return ret;
                }
            };
        }

        @Override
        protected INmeDisposableIterable<INmeBatchMasterRecord> findRecords(
                final INmeBatchMasterAccessor acc,
                final Map<String, Object> params,
                final SearchScope scope,
                final Collection<String> columnNames) throws NmeException {
            // Params, scope and the requested column names are ignored. Both overloads return the
            // accessor's overridden records, which is what limits this export to overridden data.
            return acc.findOverriddenRecords();
        }

        @Override
        protected INmeDisposableIterable<INmeBatchMasterRecord> findRecords(
                final INmeBatchMasterAccessor acc,
                final Map<String, Object> params,
                final SearchScope scope) throws NmeException {
            return acc.findOverriddenRecords();
        }

        @Override
        protected INmeBatchMasterAccessor getBatchAccessor(final INmeMasterEntity entity, INmeBatchTransaction trans) throws NmeException {
            return trans.getMasterAccessor(entity);
        }

        @Override
        protected Collection<INmeMasterEntity> getEntities() {
            return masterView.getEntities();
        }

        @Override
        protected INmeMasterEntity getEntity(String name) {
            return masterView.getEntity(name);
        }

    }

}
