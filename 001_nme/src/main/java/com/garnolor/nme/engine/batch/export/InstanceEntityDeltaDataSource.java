/*
 * Builds an incremental export of one instance-layer entity. createBatchInterface checks the
 * configured scope, entity, column conditions and optional source system against the data model,
 * and folds them into one column-to-condition search map that is handed to a Provider. For each
 * request, the Provider parses the reference transaction from the "referenceTransactionId"
 * parameter and adds a last-update lower bound to a copy of that map. It then reads records in ALL
 * scope and filters them in its iterable against the reference, attaching delta fields to every
 * row it keeps. The search map is built once and read by every request.
 */
package com.garnolor.nme.engine.batch.export;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.batch.INmeBatchExportDataProvider;
import com.garnolor.nme.core.batch.INmeBatchExportDataProviderConfig;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeInstanceColumn;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeSourceSystem;
import com.garnolor.nme.core.model.SearchScope;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.persistence.NmeRelationalCondition;
import com.garnolor.nme.core.persistence.NmeRelationalOperator;
import com.garnolor.nme.core.persistence.NmeTransactionReference;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.internal.engine.batch.InstanceIterable;
import com.garnolor.nme.internal.engine.batch.export.ExportHelper;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class InstanceEntityDeltaDataSource implements INmeBatchExportDataProviderConfig {

    /**
     * Prepended to the entity name to form the only data source name the Provider answers to. For
     * example, "x_" with entity "Party" gives "x_Party"; the empty default leaves the plain entity
     * name.
     */
    private String prefix = "";

    private String entity;

    /**
     * Only EXISTING or ACTIVE pass validation. The Provider never queries with it and only uses it
     * to decide whether deactivated records are filtered.
     */
    private SearchScope scope = SearchScope.EXISTING;

    private String sourceSystem;

    /**
     * An empty array passes validation with only a logged warning, so the export is narrowed by
     * the delta bound alone.
     */
    private ExportCondition[] conditions = new ExportCondition[0];

    @Override
    public INmeBatchExportDataProvider createBatchInterface(INmeDataModel model, INmeConfigContext ctx) throws NmeException {
        // Checks run in order: scope, entity name, then the entity's presence on the instance
        // layer. Each failure is reported through NmeConfigUtil with ctx.
        NmeConfigUtil.assertTrue(scope == SearchScope.EXISTING || scope == SearchScope.ACTIVE,
                                 "Export scope can be only EXISTING or ACTIVE, not " + scope,
                                 ctx);

        NmeConfigUtil.assertNotNull(entity,
                                    "Entity name is missing on master entity data source",
                                    ctx);

        INmeInstanceEntity instanceEntity = model.getInstanceLayer().getEntity(entity);
        NmeConfigUtil.assertNotNull(instanceEntity,
                                    "Entity '" + entity + "' does not exist on instance layer",
                                    ctx);

        if (conditions.length < 1) {
            ctx.getLogger().warn(MessageFormat.format("DataProvider {0} for {1} has no conditions", this.getClass().getSimpleName(), entity));
        }

        final Map<String, Object> search = new HashMap<>();
        for (ExportCondition cond : conditions) {

            // Each condition's column must exist on the entity, and the resolved column is what
            // getCondition parses the condition against.
            INmeInstanceColumn col = instanceEntity.getColumnByName(cond.getColumn());
            NmeConfigUtil.assertNotNull(col,
                                        MessageFormat.format("Column {0} is missing on instance entity {1} data source", cond.getColumn(), entity),
                                        ctx);

            // The map is keyed by column name, so a second condition on the same column would
            // silently replace the first; it is rejected instead.
            if (search.containsKey(cond.getColumn())) {
                throw new NmeConfigException(ctx,
                                             MessageFormat.format("Duplicate column condition {0} on instance entity {1}", cond.getColumn(), entity));
            }

            // Any exception from parsing is rewrapped as a configuration error that names the
            // condition and entity and keeps the cause.
            try {
                search.put(cond.getColumn(), cond.getCondition(col));
            } catch (Exception e) {
                throw new NmeConfigException(ctx,
                                             MessageFormat.format("Cannot parse export condition {0} on instance entity {1}", cond, entity),
                                             e);
            }
        }

        // When set, the source system must exist by name, and its name becomes an equality entry
        // on eng_source_system. Because this runs after the loop, it replaces any condition
        // configured on that same key.
        if (sourceSystem != null) {
            INmeSourceSystem ss = model.getInstanceLayer().getSourceSystemByName(sourceSystem);
            NmeConfigUtil.assertNotNull(ss,
                                        "Source system '" + sourceSystem + "' not found",
                                        ctx);

            search.put("eng_source_system", sourceSystem);
        }


        return new Provider(instanceEntity, prefix, scope, search);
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


    public SearchScope getScope() {
        return scope;
    }


    public void setScope(SearchScope scope) {
        this.scope = scope;
    }


    public String getSourceSystem() {
        return sourceSystem;
    }


    public void setSourceSystem(String sourceSystem) {
        this.sourceSystem = sourceSystem;
    }


    public ExportCondition[] getConditions() {
        return conditions;
    }


    public void setConditions(ExportCondition[] conditions) {
        this.conditions = conditions;
    }


    private static class Provider implements INmeBatchExportDataProvider {

        private final String prefix;

        private final INmeInstanceEntity instanceEntity;

        private final SearchScope scope;

        private final Map<String, Object> search;

        public Provider(INmeInstanceEntity instanceEntity, String prefix, SearchScope scope, Map<String, Object> search) {
            super();
            this.prefix = prefix;
            this.instanceEntity = instanceEntity;
            this.scope = scope;
            this.search = search;
        }


        @Override
        public boolean isIncremental() {
            // Marks this provider as producing changes relative to a reference transaction rather
            // than a full snapshot.
            return true;
        }

        @Override
        public INmeDisposableIterable<Map<String, Object>> getDataSourceFor(String name, Map<String, String> parameters, Collection<String> columnNames, INmeBatchTransaction trans)
                throws NmeException {
            // Any name other than prefix plus entity name gets null.
            if (!name.equals(prefix + instanceEntity.getName())) {
                return null;
            }

            // The pruned list may be null, which selects the findRecords branch below with no
            // column restriction.
            columnNames = ExportHelper.pruneDataColumnsForExport(columnNames, instanceEntity);

            INmeBatchInstanceAccessor acc = trans.getInstanceAccessor(instanceEntity);
            final NmeTransactionReference refTref = ExportHelper.parseTref(parameters.get("referenceTransactionId"));

            // The lower bound goes into a per-request copy of the search map, leaving the shared
            // conditions untouched.
            final Map<String, Object> search = new HashMap<>(this.search);
            // Records last updated at or after the reference's minimum unseen transaction id are
            // fetched. If that id is 120, a record last updated by 119 is excluded at the query,
            // while 120 or later goes on to isAcceptable.
            search.put("eng_last_update_tid", new NmeRelationalCondition(NmeRelationalOperator.GE, refTref.getMinUnseenTransactionId()));

            INmeDisposableIterable<INmeBatchInstanceRecord> recs;
            // ALL rather than the configured scope, so inactive records still reach isAcceptable.
            // In ACTIVE mode that method keeps those whose deactivation the reference has not
            // seen.
            if (columnNames == null) {
                recs = acc.findRecords(search, SearchScope.ALL);
            } else {
                recs = acc.findInstanceRecords(search, SearchScope.ALL, columnNames);
            }

            return new InstanceIterable(instanceEntity, recs) {

                @Override
                protected boolean isAcceptable(INmeBatchInstanceRecord rec) {
                    if (!super.isAcceptable(rec)) {
                        return false;
                    }
                    // The query bound only narrows the candidates. A record at or above it whose
                    // last update the reference already saw is still dropped here.
                    if (refTref.saw(rec.getMetadata().getLastUpdateTid())) {
                        return false;
                    }
                    // In ACTIVE mode an inactive record is dropped only if its deactivation was
                    // already seen. An unseen deactivation is exported as a change.
                    if (Provider.this.scope == SearchScope.ACTIVE && !rec.isActive() && refTref.saw(rec.getMetadata().getDeactivationTid())) {
                        return false;
                    }
                    return true;
                }

                @Override
                protected Map<String, Object> convert(INmeBatchInstanceRecord rec) {
                    Map<String, Object> ret = super.convert(rec);
                    // Delta fields are derived from the record and the reference and written onto
                    // the already converted row.
                    ExportHelper.setDeltaFields(ret, rec, refTref);
                    return ret;
                }
            };
        }

        @Override
        public Set<String> getDefinedDataSourceNames() {
            Set<String> ret = new HashSet<>();
            ret.add(prefix + instanceEntity.getName());
            return ret;
        }

    }

}
