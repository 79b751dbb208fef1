/*
 * Builds a batch action that fills target master columns with values aggregated from records
 * reached through a named master relationship. The constructor resolves the relationship from the
 * first copy column, chooses source entity and key columns by its direction, and derives the
 * aggregations and the source columns to read. Each target record is updated from every record in
 * its group, with no further relationship test, and is written only when changed. The action
 * reports the creation actions of the columns it fills, and requires the creation actions of the
 * columns it reads plus the target's related-records action.
 */
package com.garnolor.nme.internal.engine.model.batchop;

import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeMasterColumn;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeMasterRelationship;
import com.garnolor.nme.core.model.MasterColumnOrigin;
import com.garnolor.nme.core.model.NmeActionUtil;
import com.garnolor.nme.core.model.batch.INmeBatchMasterRecord;
import com.garnolor.nme.core.model.batch.INmeRecordHolder;
import com.garnolor.nme.core.model.trans.INmeMutableMasterRecord;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.engine.model.PersistentMasterEntity;
import com.garnolor.nme.internal.engine.model.NmePersistentMasterEntity;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Copy columns calculated to related master
 *
 */
public class CopyMasterColumnsAction extends CopyColumnsAction<
        INmeMasterEntity,
        INmeBatchMasterRecord,
        INmeMasterRelationship,
        INmeMutableMasterRecord> {

    /**
     * Origin of the first copy column, used only by toString.
     */
    private final MasterColumnOrigin targetOrigin;

    /**
     * copyCols must be non-empty; only the first column's relationship name and origin are read.
     */
    public CopyMasterColumnsAction(List<PersistentMasterEntity.MasterColumnBean> copyCols, NmePersistentMasterEntity targetType,
                                   INmeConfigContext configContext) throws NmeConfigException {
        super(
                (trans, ent) -> trans.getMasterAccessor(ent),
                (trans, ent) -> trans.getMasterAccessor(ent));

        AssertUtil.assertTrue(copyCols.size()>0, "At least one column must be passed in");
        this.targetType = targetType;

        String relName = copyCols.get(0).getValueSource().getRelationshipName();
        this.relationship = targetType.getRelationshipByName(relName);
        NmeConfigUtil.assertNotNull(relationship,
                "Relationship '"+relName+"' not found on "+targetType.getName(), configContext);

        // Backward makes the child the source, so the child key on the source side is matched
        // against the parent key on the target; forward swaps both.
        if (relationship.isBackward()) {
            sourceType = relationship.getChild();
            sourceColumn = relationship.getChildKeyColumn();
            targetColumn = relationship.getParentKeyColumn();
        } else {
            sourceType = relationship.getParent();
            sourceColumn = relationship.getParentKeyColumn();
            targetColumn = relationship.getChildKeyColumn();
        }
        // The key type comes from the source side's column, not the target's.
        this.keyColumnType = sourceType.getColumnByName(sourceColumn).getType();
        this.targetOrigin = copyCols.get(0).getOrigin();
        // Aggregations must exist before the source column list, which is derived from them.
        this.aggregations = createAggregations(copyCols, configContext);
        this.sourceColumnList = createSourceColumnList(aggregations);
    }

    /**
     * Uses exactly the aggregations' source columns; no system column is added here.
     */
    private Collection<String> createSourceColumnList(List<ColumnAggregation> aggregations) {
        return fillSourceColumnList(aggregations);
    }

    @Override
    protected void updateBatchRecord(Accumulator accumulator, INmeBatchMasterRecord target, Iterable<Map<String,Object>> group, INmeRecordHolder.INmeRecordWriter<INmeBatchMasterRecord> writer) throws NmeException {
        // Reset clears totals from the previous target; every grouped record then counts, since
        // none is filtered out here.
        accumulator.reset();
        for (Map<String,Object> travRec: group)
            accumulator.accumulate(travRec, target);
        accumulator.updateBatchRecord(target);
        // Unchanged records are not handed to the writer.
        if (target.isDirty())
            writer.addRecord(target);
    }

    /**
     * Only aggregation target columns are reported; null actions are skipped and duplicates
     * collapse in the set.
     */
    @Override
    public Set<String> getProvidedActions() {
        Set<String> ret = new HashSet<>();
        for (ColumnAggregation agg: aggregations) {
            String act = NmeActionUtil.getColumnCreationAction(targetType, (INmeMasterColumn)agg.targetColumn);
            if (act != null) ret.add(act);
        }
        return ret;
    }

    /**
     * Source column and expression column lookups both run against sourceType.
     */
    @Override
    public Set<String> getRequiredActions() {
        Set<String> ret = new HashSet<>();
        for (ColumnAggregation agg: aggregations) {
            if (agg.sourceColumn != null) {
                String act = NmeActionUtil.getColumnCreationAction(sourceType, (INmeMasterColumn)agg.sourceColumn);
                if (act != null) ret.add(act);
            }
            if (agg.expression != null) {
                for (String usedDataColumn : agg.expression.getUsedDataColumns(null)) {
                    String act = NmeActionUtil.getColumnCreationAction(sourceType, sourceType.getColumnByName(usedDataColumn));
                    if (act != null) ret.add(act);
                }
            }
        }
        // Added whether or not any aggregation contributed an action, so the set is never empty.
        ret.add(NmeActionUtil.getNamedAction(targetType, "RELATED_RECORDS"));
        return ret;
    }

    @Override
    public String toString() {
        // Names on both sides are qualified by their view, for example "CopyMasterColumns(V.Src
        // -(rel)-> W.Tgt, origin)".
        return "CopyMasterColumns("+
                sourceType.getView().getName()+"."+sourceType.getName()+
                " -("+relationship.getName()+")-> "+
                targetType.getView().getName()+"."+targetType.getName()+
                ", "+targetOrigin+")";
    }

}
