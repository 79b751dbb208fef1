/*
 * Shared base for layer export data source configs. It holds the prefix and scope, checks that the
 * scope is EXISTING or ACTIVE, and then hands provider creation to the subclass. ProviderBase
 * carries out the common export flow: strip the prefix, look up the entity, get a batch accessor,
 * let an interceptor fill the query parameters, prune the columns, and pick one of two record
 * queries. Subclasses supply the layer-specific lookups, queries and result wrapping through
 * abstract methods.
 */
package com.garnolor.nme.engine.batch;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.batch.INmeBatchExportDataProvider;
import com.garnolor.nme.core.batch.INmeBatchExportDataProviderConfig;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.SearchScope;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.internal.engine.batch.export.ExportHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class LayerDataSourceBase implements INmeBatchExportDataProviderConfig {
    private String prefix = "";
    /**
     * EXISTING is the default; ACTIVE is the only other scope that createBatchInterface accepts.
     */
    private SearchScope scope = SearchScope.EXISTING;

    /**
     * @return the prefix
     */
    public String getPrefix() {
        return prefix;
    }

    /* (non-Javadoc)
     * @see com.garnolor.nme.core.batch.INmeBatchExportDataProviderConfig#createBatchInterface(com.garnolor.nme.core.model.INmeDataModel, com.garnolor.nme.core.INmeConfigContext)
     */
    @Override
    public INmeBatchExportDataProvider createBatchInterface(INmeDataModel model, INmeConfigContext ctx) throws NmeException {
        NmeConfigUtil.assertTrue(scope == SearchScope.EXISTING || scope == SearchScope.ACTIVE, "Export scope can be only EXISTING or ACTIVE, not "+scope, ctx);
        // createProvider runs after the scope check, so subclasses do not repeat it.
        return createProvider(model, ctx);
    }

    protected abstract INmeBatchExportDataProvider createProvider(INmeDataModel model, INmeConfigContext ctx) throws NmeConfigException;

    /**
     * @param aPrefix the prefix to set
     */
    public void setPrefix(String aPrefix) {
        prefix = aPrefix;
    }

    /**
     * @return the scope
     */
    public SearchScope getScope() {
        return scope;
    }

    /**
     * @param aScope the scope to set
     */
    public void setScope(SearchScope aScope) {
        scope = aScope;
    }

    /**
     * Hook through which a subclass adds its own filters to the query parameter map built on each
     * call.
     */
    protected interface AccessorParametersInterceptor {
        public void intercept(Map<String, Object> params);
    }

    /**
     * TYPE is the entity kind, RECORD the record type that the queries return, and BATCH_ACCESSOR
     * the accessor obtained from the transaction; subclasses bind all three, as
     * InstanceLayerDataSource does with the instance types.
     */
    protected static abstract class ProviderBase<TYPE extends INmeEntityBase, RECORD, BATCH_ACCESSOR> implements INmeBatchExportDataProvider {
        private final SearchScope scope;
        private final AccessorParametersInterceptor parametersInterceptor;
        private final String prefix;

        public ProviderBase(AccessorParametersInterceptor parametersInterceptor, LayerDataSourceBase config) {
            // Prefix and scope are read once here, so later setter calls on the config do not
            // change a provider that already exists.
            this.prefix = config.getPrefix();
            this.parametersInterceptor = parametersInterceptor;
            this.scope = config.getScope();
        }

        @Override
        public INmeDisposableIterable<Map<String, Object>> getDataSourceFor(String name, Map<String, String> parameters, Collection<String> columnNames, INmeBatchTransaction trans) throws NmeException {
            if (!name.startsWith(prefix)) {
                return null;
            }
            TYPE entity = getEntity(name.substring(prefix.length()));
            if (entity == null) {
                return null;
            }
            BATCH_ACCESSOR acc = getBatchAccessor(entity, trans);
            Map<String, Object> params = new HashMap<>();
            // A new map is built on every call, so additions from the interceptor never carry over
            // between data sources or calls.
            parametersInterceptor.intercept(params);
            // Pruning needs the resolved entity, so it runs after the lookup; a null result
            // selects the query without a column list.
            columnNames = ExportHelper.pruneDataColumnsForExport(columnNames, entity);
            INmeDisposableIterable<RECORD> recs;
            if (columnNames == null) {
                // The configured scope, EXISTING or ACTIVE, goes straight to the query here,
                // unlike InstanceLayerDeltaDataSource, which queries ALL.
                recs = findRecords(acc, params, scope);
            } else {
                recs = findRecords(acc, params, scope, columnNames);
            }
            return createRecordsIterable(entity, recs);
        }

        protected abstract INmeDisposableIterable<Map<String, Object>> createRecordsIterable(TYPE entity, INmeDisposableIterable<RECORD> recs);

        protected abstract INmeDisposableIterable<RECORD> findRecords(BATCH_ACCESSOR acc, Map<String, Object> params, SearchScope scope, Collection<String> columnNames) throws NmeException;

        protected abstract INmeDisposableIterable<RECORD> findRecords(BATCH_ACCESSOR acc, Map<String, Object> params, SearchScope scope) throws NmeException;

        protected abstract BATCH_ACCESSOR getBatchAccessor(TYPE entity, INmeBatchTransaction trans) throws NmeException;

        @Override
        public Set<String> getDefinedDataSourceNames() {
            // Each name is the prefix plus an entity name, so every returned name maps back to its
            // entity in getDataSourceFor.
            Set<String> ret = new HashSet<>();
            for (TYPE entity : getEntities()) {
                ret.add(prefix + entity.getName());
            }
            return ret;
        }

        protected abstract Collection<TYPE> getEntities();

        protected abstract TYPE getEntity(String name);
    }
}
