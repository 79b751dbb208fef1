/*
 * Exports the entities of one master view as batch data sources named by the prefix plus the
 * entity name. createBatchInterface checks that a view name is set, that the view exists in the
 * master model and that the scope is EXISTING or ACTIVE, then builds a Provider bound to that
 * view. Each getDataSourceFor call returns every record of the entity within the configured scope,
 * with no filter parameters, wrapped in a MasterIterable.
 */
package com.garnolor.nme.engine.batch;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.batch.INmeBatchExportDataProvider;
import com.garnolor.nme.core.batch.INmeBatchExportDataProviderConfig;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeMasterView;
import com.garnolor.nme.core.model.SearchScope;
import com.garnolor.nme.core.model.batch.INmeBatchMasterAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchMasterRecord;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.internal.engine.batch.MasterIterable;
import com.garnolor.nme.internal.engine.batch.export.ExportHelper;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MasterLayerDataSource implements INmeBatchExportDataProviderConfig {
    private String prefix = "";
    /**
     * Names the master view whose entities become the data sources; createBatchInterface asserts
     * that it is set.
     */
    private String viewName;
    private SearchScope scope = SearchScope.EXISTING;



    @Override
    public INmeBatchExportDataProvider createBatchInterface(INmeDataModel model, INmeConfigContext ctx) throws NmeException {
        // The view name is checked before the lookup, whose error message includes it.
        NmeConfigUtil.assertNotNull(viewName, "View name is missing on master layer data source", ctx);
        INmeMasterView view = model.getMasterModel().getMasterView(viewName);
        NmeConfigUtil.assertNotNull(view, "View '"+viewName+"' does not  exist on master layer", ctx);
        NmeConfigUtil.assertTrue(scope == SearchScope.EXISTING || scope == SearchScope.ACTIVE, "Export scope can be only EXISTING or ACTIVE, not "+scope, ctx);
        // The resolved view is stored rather than its name, so later entity lookups do not go back
        // through the master model.
        return new Provider(view, prefix, scope);
    }



    /**
     * @return the prefix
     */
    public String getPrefix() {
        return prefix;
    }



    /**
     * @param aPrefix the prefix to set
     */
    public void setPrefix(String aPrefix) {
        prefix = aPrefix;
    }

    /**
     * @return the viewName
     */
    public String getViewName() {
        return viewName;
    }



    /**
     * @param aViewName the viewName to set
     */
    public void setViewName(String aViewName) {
        viewName = aViewName;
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


    private static class Provider implements INmeBatchExportDataProvider {
        private final String prefix;
        private final INmeMasterView view;
        private final SearchScope  scope;



        public Provider(INmeMasterView view, String prefix, SearchScope scope) {
            this.prefix = prefix;
            this.view = view;
            this.scope = scope;
        }

        @Override
        public INmeDisposableIterable<Map<String, Object>> getDataSourceFor(String name, Map<String, String> parameters, Collection<String> columnNames, INmeBatchTransaction trans) throws NmeException {
            // A name without the prefix, or whose remainder names no entity of the view, returns
            // null; with the default empty prefix, every name is passed to the view unchanged.
            if(!name.startsWith(prefix)){
                return null;
            }
            INmeMasterEntity entity = view.getEntity(name.substring(prefix.length()));
            if(entity == null){
                return null;
            }

            // A null result from pruning selects the query without a column list.
            columnNames = ExportHelper.pruneDataColumnsForExport(columnNames, entity);
            INmeBatchMasterAccessor acc = trans.getMasterAccessor(entity);
            // No filter parameters apply to master records; only the scope restricts the query.
            Map<String, Object> params = Collections.emptyMap();

            INmeDisposableIterable<INmeBatchMasterRecord> recs;
            if(columnNames == null){
                recs = acc.findRecords(params, scope);
            } else {
                recs = acc.findMasterRecords(params, scope, columnNames);
            }
            return new MasterIterable(entity, recs);
        }

        /* (non-Javadoc)
         * @see com.garnolor.nme.core.batch.INmeBatchExportDataProvider#getDefinedDataSourceNames()
         */
        @Override
        public Set<String> getDefinedDataSourceNames() {
            Set<String> ret = new HashSet<>();
            // Lists one name per entity in the view, matching what getDataSourceFor accepts.
            for(INmeMasterEntity entity : view.getEntities()){
                ret.add(prefix + entity.getName());
            }
            return ret;
        }
    }
}
