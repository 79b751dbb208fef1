/*
 * Exports instance-layer records changed since a reference transaction, with one data source per
 * instance entity, named by the prefix plus the entity name. createBatchInterface checks the
 * scope, resolves the optional source system and builds a Provider holding the prefix, scope and
 * source system name. Each getDataSourceFor call parses the reference transaction from the
 * referenceTransactionId parameter. It then queries records whose last update id is at or above
 * the reference's lowest unseen id, and filters and annotates each record in an InstanceIterable
 * subclass. isIncremental returns true for these sources.
 */
package com.garnolor.nme.engine.batch;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.INmeDisposableIterable;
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
import com.garnolor.nme.core.persistence.NmeRelationalCondition;
import com.garnolor.nme.core.persistence.NmeRelationalOperator;
import com.garnolor.nme.core.persistence.NmeTransactionReference;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.internal.engine.batch.InstanceIterable;
import com.garnolor.nme.internal.engine.batch.export.ExportHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class InstanceLayerDeltaDataSource implements INmeBatchExportDataProviderConfig {
    /**
     * The default empty prefix makes data source names equal to entity names.
     */
    private String prefix = "";
    private SearchScope scope = SearchScope.EXISTING;
    private String sourceSystem;


    @Override
    public INmeBatchExportDataProvider createBatchInterface(INmeDataModel model, INmeConfigContext ctx) throws NmeException {
        // Only EXISTING and ACTIVE are accepted. The scope is never passed to the query, which
        // always uses ALL; it only decides in isAcceptable whether inactive records with an
        // already seen deactivation are dropped.
        NmeConfigUtil.assertTrue(scope == SearchScope.EXISTING || scope == SearchScope.ACTIVE, "Export scope can be only EXISTING or ACTIVE, not "+scope, ctx);
        INmeSourceSystem ss = null;
        if(sourceSystem != null){
            ss = model.getInstanceLayer().getSourceSystemByName(sourceSystem);
            NmeConfigUtil.assertNotNull(ss, "Source system '"+sourceSystem+"' not found", ctx);
        }
        return new Provider(model, prefix, scope, ss);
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


    private static class Provider implements INmeBatchExportDataProvider {
        private final String prefix;
        private final INmeInstanceModel layer;
        private final SearchScope scope;
        private final String sourceSystem;



        public Provider(INmeDataModel model, String prefix, SearchScope scope, INmeSourceSystem ss) {
            this.prefix = prefix;
            this.layer = model.getInstanceLayer();
            this.scope = scope;
            // Only the name is kept, and it goes into the query parameters as a string, unlike
            // InstanceLayerDataSource, which passes the source system object.
            this.sourceSystem = ss != null ? ss.getName() : null;
        }

        @Override
        public INmeDisposableIterable<Map<String, Object>> getDataSourceFor(String name, Map<String, String> parameters, Collection<String> columnNames, INmeBatchTransaction trans) throws NmeException {
            // With prefix "d_", the name "d_party" maps to entity "party", while "party" returns
            // null here; a name whose remainder matches no entity also returns null below.
            if(!name.startsWith(prefix)){
                return null;
            }
            INmeInstanceEntity entity = layer.getEntity(name.substring(prefix.length()));
            if(entity == null){
                return null;
            }

            // Pruning may return null, which selects the findRecords query without a column list
            // below.
            columnNames = ExportHelper.pruneDataColumnsForExport(columnNames, entity);
            INmeBatchInstanceAccessor acc = trans.getInstanceAccessor(entity);

            // The parsed reference transaction drives the query condition here and the per-record
            // checks below; the anonymous iterable captures it.
            NmeTransactionReference refTref = ExportHelper.parseTref(parameters.get("referenceTransactionId"));
            Map<String,Object> params = new HashMap<>();
            // This condition narrows the query to records updated at or after the lowest unseen
            // transaction id; ids at or above that value may still have been seen, which
            // isAcceptable then handles.
            params.put("eng_last_update_tid", new NmeRelationalCondition(NmeRelationalOperator.GE, refTref.getMinUnseenTransactionId()));
            if(sourceSystem != null){
                params.put("eng_source_system", sourceSystem);
            }

            INmeDisposableIterable<INmeBatchInstanceRecord> recs;
            if(columnNames == null){
                // ALL is queried instead of the configured scope so that inactive records are
                // still returned; the scope takes effect afterwards in isAcceptable.
                recs = acc.findRecords(params, SearchScope.ALL);
            } else {
                recs = acc.findInstanceRecords(params, SearchScope.ALL, columnNames);
            }
            return new InstanceIterable(entity, recs) {
                @Override
                protected Map<String, Object> convert(INmeBatchInstanceRecord rec) {
                    Map<String, Object> ret = super.convert(rec);
                    // Each converted row gets the delta fields derived from the record and the
                    // reference transaction.
                    ExportHelper.setDeltaFields(ret, rec, refTref);
                    return ret;
                }
                @Override
                protected boolean isAcceptable(INmeBatchInstanceRecord rec) {
                    if (!super.isAcceptable(rec))return false;
                    // A record whose last update the reference already saw can pass the GE filter,
                    // yet it holds no change for this delta.
                    if(refTref.saw(rec.getMetadata().getLastUpdateTid())){
                        // unchanged
                        return false;
                    }
                    // With ACTIVE scope, an inactive record is still exported while its
                    // deactivation is unseen, so the consumer learns of it; once that deactivation
                    // has been seen, the record is dropped. With EXISTING scope this check is
                    // skipped.
                    if(Provider.this.scope == SearchScope.ACTIVE && !rec.isActive() && refTref.saw(rec.getMetadata().getDeactivationTid())){
                        // existing, but inactive was deactivated while already seen
                        return false;
                    }
                    return true;
                }
            };
        }

        /* (non-Javadoc)
         * @see com.garnolor.nme.core.batch.INmeBatchExportDataProvider#getDefinedDataSourceNames()
         */
        @Override
        public Set<String> getDefinedDataSourceNames() {
            // Lists one name per instance-layer entity, each with the prefix, matching what
            // getDataSourceFor accepts.
            Set<String> ret = new HashSet<>();
            for(INmeInstanceEntity entity : layer.getEntities()){
                ret.add(prefix + entity.getName());
            }
            return ret;
        }

        @Override
        public boolean isIncremental(){
            return true;
        }
    }
}
