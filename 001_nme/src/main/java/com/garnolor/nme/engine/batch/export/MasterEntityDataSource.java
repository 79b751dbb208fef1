/*
 * Builds a full export of one entity in a named master-layer view. createBatchInterface resolves
 * the view and then the entity inside it, checks the scope, and turns each column condition into
 * an entry of a column-to-condition search map. That map and the scope go to a Provider. On a
 * matching request, the Provider prunes the requested columns, queries the entity's master
 * accessor with the configured scope and wraps the records in a MasterIterable. No reference
 * transaction is involved, so every matching record is exported on each run.
 */
package com.garnolor.nme.engine.batch.export;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.batch.INmeBatchExportDataProvider;
import com.garnolor.nme.core.batch.INmeBatchExportDataProviderConfig;
import com.garnolor.nme.core.model.INmeColumnBase;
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

import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Data source from the master layer. 
 */
public class MasterEntityDataSource implements INmeBatchExportDataProviderConfig {

    /**
     * Prepended to the entity name to form the single data source name; the empty default leaves
     * the plain entity name.
     */
    private String prefix = "";

    private String viewName;

    private String entity;

    private SearchScope scope = SearchScope.EXISTING;

    /**
     * An empty array passes validation with only a logged warning.
     */
    private ExportCondition[] conditions = new ExportCondition[0];

    @Override
    public INmeBatchExportDataProvider createBatchInterface(INmeDataModel model, INmeConfigContext ctx) throws NmeException {

        // The view must be named and must exist before the entity can be looked up inside it.
        NmeConfigUtil.assertNotNull(viewName,
                                    "View name is missing on master layer data source",
                                    ctx);

        INmeMasterView view = model.getMasterModel().getMasterView(viewName);
        NmeConfigUtil.assertNotNull(view,
                                    "View '" + viewName + "' does not  exist on master layer",
                                    ctx);

        // Only EXISTING or ACTIVE pass, and this scope is passed unchanged to the record query.
        NmeConfigUtil.assertTrue(scope == SearchScope.EXISTING || scope == SearchScope.ACTIVE,
                                 "Export scope can be only EXISTING or ACTIVE, not " + scope,
                                 ctx);

        NmeConfigUtil.assertNotNull(entity,
                                    "Entity name is missing on master entity data source",
                                    ctx);

        INmeMasterEntity masterEntity = view.getEntity(entity);
        NmeConfigUtil.assertNotNull(masterEntity,
                                    "Entity '" + entity + "' does not exist on master layer " + viewName,
                                    ctx);

        if (conditions.length < 1) {
            ctx.getLogger().warn(MessageFormat.format("DataProvider {0} for {1}.{2} has no conditions", this.getClass().getSimpleName(), viewName, entity));
        }

        final Map<String, Object> search = new HashMap<>();
        for (ExportCondition cond : conditions) {

            // An engine column is looked up first and a data column by name only when none
            // matches, so an engine column shadows a same-named data column.
            INmeColumnBase col = masterEntity.getEngineColumn(cond.getColumn());
            if (col == null) {
                col = masterEntity.getColumnByName(cond.getColumn());
            }
            NmeConfigUtil.assertNotNull(col,
                                        MessageFormat.format("Column {0} is missing on master entity {1} data source", cond.getColumn(), entity),
                                        ctx);

            // The map is keyed by column name, so a second condition on the same column would
            // replace the first; it is rejected instead.
            if (search.containsKey(cond.getColumn())) {
                throw new NmeConfigException(ctx,
                                             MessageFormat.format("Duplicate column condition {0} on instance entity {1}", cond.getColumn(), entity));
            }

            try {
                // Any exception from parsing is rewrapped as a configuration error that names the
                // condition and entity and keeps the cause.
                search.put(cond.getColumn(), cond.getCondition(col));
            } catch (Exception e) {
                throw new NmeConfigException(ctx,
                                             MessageFormat.format("Cannot parse export condition {0} on master entity {1}", cond, entity),
                                             e);
            }
        }

        // The search map is passed as built and is read by every request the Provider serves.
        return new Provider(masterEntity, prefix, scope, search);
    }


    public String getPrefix() {
        return prefix;
    }


    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }


    public String getViewName() {
        return viewName;
    }


    public void setViewName(String viewName) {
        this.viewName = viewName;
    }


    public String getEntity() {
        return entity;
    }


    public void setEntity(String entity) {
        this.entity = entity;
    }


    public SearchScope getScope() {
        return scope;
    }


    public void setScope(SearchScope scope) {
        this.scope = scope;
    }


    public ExportCondition[] getConditions() {
        return conditions;
    }


    public void setConditions(ExportCondition[] conditions) {
        this.conditions = conditions;
    }


    private static class Provider implements INmeBatchExportDataProvider {

        private final String prefix;

        private final INmeMasterEntity masterEntity;

        private final SearchScope scope;

        private final Map<String, Object> search;


        public Provider(INmeMasterEntity masterEntity, String prefix, SearchScope scope, Map<String, Object> search) {
            super();
            this.prefix = prefix;
            this.masterEntity = masterEntity;
            this.scope = scope;
            this.search = search;
        }


        @Override
        public INmeDisposableIterable<Map<String, Object>> getDataSourceFor(String name, Map<String, String> parameters, Collection<String> columnNames, INmeBatchTransaction trans)
                throws NmeException {
            // Any name other than prefix plus entity name gets null.
            if (!name.equals(prefix + masterEntity.getName())) {
                return null;
            }

            // The pruned list may be null, which selects findRecords with no column restriction.
            columnNames = ExportHelper.pruneDataColumnsForExport(columnNames, masterEntity);

            INmeBatchMasterAccessor acc = trans.getMasterAccessor(masterEntity);
            // A null accessor also yields null, just as an unmatched name does.
            if (acc == null) {
                return null;
            }

            INmeDisposableIterable<INmeBatchMasterRecord> recs;
            // Unlike the delta variant, the configured scope filters at the query and no further
            // per-record check is added.
            if (columnNames == null) {
                recs = acc.findRecords(search, scope);
            } else {
                recs = acc.findMasterRecords(search, scope, columnNames);
            }

            return new MasterIterable(masterEntity, recs);
        }

        @Override
        public Set<String> getDefinedDataSourceNames() {
            Set<String> ret = new HashSet<>();
            ret.add(prefix + masterEntity.getName());
            return ret;
        }
    }

}
