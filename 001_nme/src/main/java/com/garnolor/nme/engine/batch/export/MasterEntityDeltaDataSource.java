/*
 * Builds an incremental export of one entity in a named master-layer view. createBatchInterface
 * resolves the view and the entity and checks the scope. It turns each condition into an entry of
 * a search map keyed by column name, and a Provider holds that map. For each request, the Provider
 * parses the reference transaction from "referenceTransactionId", adds a last-update lower bound
 * to a copy of the map and reads records in ALL scope. It then drops, per record, what the
 * reference already saw before adding delta fields to each kept row.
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
import com.garnolor.nme.core.persistence.NmeTransactionReference;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.internal.engine.batch.MasterIterable;
import com.garnolor.nme.internal.engine.batch.export.ExportHelper;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class MasterEntityDeltaDataSource implements INmeBatchExportDataProviderConfig {

    /**
     * Prepended to the entity name to form the single data source name the Provider answers to.
     */
    private String prefix = "";

    private String viewName;

    private String entity;

    /**
     * Only EXISTING or ACTIVE pass validation. The Provider uses it only to decide whether
     * deactivated records are filtered, never in the query.
     */
    private SearchScope scope = SearchScope.EXISTING;

    private ExportCondition[] conditions = new ExportCondition[0];

    @Override
    public INmeBatchExportDataProvider createBatchInterface(INmeDataModel model, INmeConfigContext ctx) throws NmeException {

        // The view is resolved first, because the entity is looked up inside it.
        NmeConfigUtil.assertNotNull(viewName,
                                    "View name is missing on master layer data source",
                                    ctx);

        INmeMasterView view = model.getMasterModel().getMasterView(viewName);
        NmeConfigUtil.assertNotNull(view,
                                    "View '" + viewName + "' does not  exist on master layer",
                                    ctx);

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

        // Empty conditions are allowed with a warning, leaving the delta bound as the only
        // narrowing.
        if (conditions.length < 1) {
            ctx.getLogger().warn(MessageFormat.format("DataProvider {0} for {1}.{2} has no conditions", this.getClass().getSimpleName(), viewName, entity));
        }

        final Map<String, Object> search = new HashMap<>();
        for (ExportCondition cond : conditions) {

            // An engine column is preferred over a data column of the same name.
            INmeColumnBase col = masterEntity.getEngineColumn(cond.getColumn());
            if (col == null) {
                col = masterEntity.getColumnByName(cond.getColumn());
            }
            NmeConfigUtil.assertNotNull(col,
                                        MessageFormat.format("Column {0} is missing on master entity {1} data source", cond.getColumn(), entity),
                                        ctx);

            // A second condition on the same column would overwrite the first in the map, so it is
            // rejected.
            if (search.containsKey(cond.getColumn())) {
                throw new NmeConfigException(ctx,
                                             MessageFormat.format("Duplicate column condition {0} on instance entity {1}", cond.getColumn(), entity));
            }

            // Parse failures of any kind are rewrapped with the condition and entity named and the
            // cause kept.
            try {
                search.put(cond.getColumn(), cond.getCondition(col));
            } catch (Exception e) {
                throw new NmeConfigException(ctx,
                                             MessageFormat.format("Cannot parse export condition {0} on master entity {1}", cond, entity),
                                             e);
            }
        }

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
        public boolean isIncremental() {
            // Marks this provider as producing changes relative to a reference transaction.
            return true;
        }

        @Override
        public INmeDisposableIterable<Map<String, Object>> getDataSourceFor(String name, Map<String, String> parameters, Collection<String> columnNames, INmeBatchTransaction trans)
                throws NmeException {
            // Any name other than prefix plus entity name gets null.
            if (!name.equals(prefix + masterEntity.getName())) {
                return null;
            }

            // A null result selects findRecords below, with no column restriction.
            columnNames = ExportHelper.pruneDataColumnsForExport(columnNames, masterEntity);

            INmeBatchMasterAccessor acc = trans.getMasterAccessor(masterEntity);

            final NmeTransactionReference refTref = ExportHelper.parseTref(parameters.get("referenceTransactionId"));

            // Adds a last-update lower bound to a per-request copy of the search map, leaving the
            // shared conditions untouched.
            final Map<String, Object> search = new HashMap<>(this.search);
            // The bound is the reference's minimum unseen transaction id. If it is 120, records
            // last updated by 119 are left out at the query.
            ExportHelper.addRowsWithLastUpdateTransactionIdGreaterOrEqualThanTranId(search, Optional.of(refTref.getMinUnseenTransactionId()));

            INmeDisposableIterable<INmeBatchMasterRecord> recs;
            // ALL rather than the configured scope, so inactive records reach isAcceptable and
            // unseen deactivations can still be exported.
            if (columnNames == null) {
                recs = acc.findRecords(search, SearchScope.ALL);
            } else {
                recs = acc.findMasterRecords(search, SearchScope.ALL, columnNames);
            }

            return new MasterIterable(masterEntity, recs) {

                @Override
                protected boolean isAcceptable(INmeBatchMasterRecord rec) {
                    if (!super.isAcceptable(rec)) {
                        return false;
                    }
                    // A record at or above the query bound whose last update the reference already
                    // saw is still dropped here.
                    if (refTref.saw(rec.getMetadata().getLastUpdateTid())) {
                        return false;
                    }
                    // In ACTIVE mode an inactive record is dropped only if its deactivation was
                    // already seen; otherwise it is exported as a change.
                    if (Provider.this.scope == SearchScope.ACTIVE && !rec.isActive() && refTref.saw(rec.getMetadata().getDeactivationTid())) {
                        return false;
                    }
                    return true;
                }

                @Override
                protected Map<String, Object> convert(INmeBatchMasterRecord rec) {
                    Map<String, Object> ret = super.convert(rec);
                    // Delta fields are derived from the record and the reference and written onto
                    // the converted row.
                    ExportHelper.setDeltaFields(ret, rec, refTref);
                    return ret;
                }
            };
        }

        @Override
        public Set<String> getDefinedDataSourceNames() {
            Set<String> ret = new HashSet<>();
            ret.add(prefix + masterEntity.getName());
            return ret;
        }
    }

}
