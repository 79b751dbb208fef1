/*
 * Builds an incremental export provider over one master view: createBatchInterface checks the
 * configured view name and scope, then hands the view, prefix and scope to the private Provider.
 * For each requested name that has the prefix and names an entity in the view, Provider queries
 * master records whose last update is at or after the reference transaction's minimum unseen id.
 * It then drops records that transaction already saw and turns the rest into column maps with
 * delta fields added. Provider keeps the prefix and scope it was built with, so set them before
 * calling createBatchInterface.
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
import com.garnolor.nme.core.persistence.NmeRelationalCondition;
import com.garnolor.nme.core.persistence.NmeRelationalOperator;
import com.garnolor.nme.core.persistence.NmeTransactionReference;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.internal.engine.batch.MasterIterable;
import com.garnolor.nme.internal.engine.batch.export.ExportHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Delta (or rather referrenced to a given transaction) master dada source
 */

public class MasterLayerDeltaDataSource implements INmeBatchExportDataProviderConfig {

    /**
     * Prepended to each entity name to form a data source name; with the empty default, the names
     * equal the entity names.
     */
    private String prefix = "";
    private String viewName;
    /**
     * Only EXISTING or ACTIVE pass the check in createBatchInterface. Records are still queried
     * with SearchScope.ALL, and this value only switches on the extra deactivation filter in
     * isAcceptable.
     */
    private SearchScope scope = SearchScope.EXISTING;

    public INmeBatchExportDataProvider createBatchInterface(INmeDataModel model, INmeConfigContext ctx) throws NmeException {
        NmeConfigUtil.assertNotNull(viewName, "View name is missing on master layer data source", ctx);
        INmeMasterView view = model.getMasterModel().getMasterView(viewName);
        NmeConfigUtil.assertNotNull(view, "View '" + viewName + "' does not "
                + " exist on master layer", ctx);
        // Scope is checked here against the two values that Provider's filter distinguishes.
        NmeConfigUtil.assertTrue(scope == SearchScope.EXISTING || scope == SearchScope.ACTIVE,
                "Export scope can be only EXISTING or ACTIVE, not " + scope, ctx);
        return new Provider(view, prefix, scope);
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

    public SearchScope getScope() {
        return scope;
    }

    public void setScope(SearchScope scope) {
        this.scope = scope;
    }

    private static class Provider implements INmeBatchExportDataProvider {

        private final String prefix;
        private final INmeMasterView view;
        private final SearchScope scope;

        public Provider(INmeMasterView view, String prefix, SearchScope scope) {
            this.prefix = prefix;
            this.view = view;
            this.scope = scope;
        }

        @Override
        public boolean isIncremental() {
            // Rows are always limited to changes relative to the referenceTransactionId parameter.
            return true;
        }

        @Override
        public INmeDisposableIterable<Map<String, Object>> getDataSourceFor(String name, Map<String, String> parameters,
                Collection<String> columnNames, INmeBatchTransaction trans) throws NmeException {
            // Null means this provider has no data source for the name, e.g. prefix "m_" with name
            // "x_party". A prefixed name with no matching entity also gets null.
            if (!name.startsWith(prefix)) {
                return null;
            }
            INmeMasterEntity entity = view.getEntity(name.substring(prefix.length()));
            if (entity == null) {
                return null;
            }
            // Columns are narrowed to what the entity exports; if the resulting list is null,
            // findRecords below fetches records without a column restriction.
            columnNames = ExportHelper.pruneDataColumnsForExport(columnNames, entity);

            INmeBatchMasterAccessor acc = trans.getMasterAccessor(entity);
            // The reference transaction parsed from the referenceTransactionId parameter sets the
            // query bound and drives both filters below.
            final NmeTransactionReference refTref = ExportHelper.parseTref(parameters.get("referenceTransactionId"));
            INmeDisposableIterable<INmeBatchMasterRecord> recs;
            Map<String, Object> params = new HashMap<>();
            // Coarse filter in the query itself: only records last updated at or after the minimum
            // unseen transaction id. Records inside that range that the reference transaction
            // still saw are dropped in isAcceptable.
            params.put("eng_last_update_tid", new NmeRelationalCondition(NmeRelationalOperator.GE, refTref.getMinUnseenTransactionId()));
            if (columnNames == null) {
                recs = acc.findRecords(params, SearchScope.ALL);
            } else {
                recs = acc.findMasterRecords(params, SearchScope.ALL, columnNames);
            }

            // The anonymous subclass adds delta fields to each converted row and applies extra
            // acceptance rules relative to refTref.
            return new MasterIterable(entity, recs) {
                @Override
                protected Map<String, Object> convert(INmeBatchMasterRecord rec) {
                    Map<String, Object> ret = super.convert(rec);
                    ExportHelper.setDeltaFields(ret, rec, refTref);
                    return ret;
                }

                @Override
                protected boolean isAcceptable(INmeBatchMasterRecord rec) {
                    if (!super.isAcceptable(rec)) {
                        return false;
                    }
                    // A record whose last update the reference transaction already saw has not
                    // changed for the receiver and is skipped.
                    if (refTref.saw(rec.getMetadata().getLastUpdateTid())) {
                        return false;
                    }
                    // With ACTIVE scope, an inactive record is skipped when its deactivation was
                    // already seen, so only deactivations newer than the reference are exported.
                    if (Provider.this.scope == SearchScope.ACTIVE && !rec.isActive()
                            && refTref.saw(rec.getMetadata().getDeactivationTid())) {
                        return false;
                    }
                    return true;
                }
            };

        }

        /**
         * One prefixed name per entity in the view, the same form that getDataSourceFor strips and
         * resolves.
         */
        @Override
        public Set<String> getDefinedDataSourceNames() {
            Set<String> ret = new HashSet<>();
            for (INmeMasterEntity entity : view.getEntities()) {
                ret.add(prefix + entity.getName());
            }
            return ret;
        }

    }
}
