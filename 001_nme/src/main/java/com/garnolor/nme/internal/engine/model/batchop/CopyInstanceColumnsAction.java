/*
 * Builds a batch action that fills target instance columns with values aggregated from records on
 * the other side of a named instance relationship. The constructor resolves that relationship from
 * the first copy column and uses its direction to pick the source entity and the key columns on
 * each side. It then builds the aggregations, the historized target columns and the set of source
 * columns to read. For each target record, updateBatchRecord feeds only those grouped records that
 * pass the relationship type's test into the accumulator, and hands the record to the writer only
 * if it changed.
 */
package com.garnolor.nme.internal.engine.model.batchop;

import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeInstanceColumn;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeInstanceRelationship;
import com.garnolor.nme.core.model.INmeInstanceRelationshipType;
import com.garnolor.nme.core.model.InstanceColumnOrigin;
import com.garnolor.nme.core.model.NmeActionUtil;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeRecordHolder;
import com.garnolor.nme.core.model.trans.INmeMutableInstanceRecord;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.internal.engine.model.NmeInstanceEntity;
import com.garnolor.nme.internal.engine.model.beans.InstanceEntityBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Copy columns calculated to related instance
 *
 */
public class CopyInstanceColumnsAction extends CopyColumnsAction<
        INmeInstanceEntity,
        INmeBatchInstanceRecord,
        INmeInstanceRelationship,
        INmeMutableInstanceRecord> {

    /**
     * Fixed by the relationship's direction; it decides which side of satisfiesRelationship the
     * target record takes and which system column is added to the source columns.
     */
    private final boolean backwardRelationship;
    private final INmeInstanceRelationshipType relationshipType;
    /**
     * Target columns named in the constructor's history list; they are reported as provided
     * actions alongside the aggregation target columns.
     */
    private final INmeInstanceColumn[] historizedAggregations;
    /**
     * Origin of the first copy column, used only by toString.
     */
    private final InstanceColumnOrigin targetOrigin;

    /**
     * copyCols must be non-empty, or the assertion fails before any field is set.
     */
    public CopyInstanceColumnsAction(List<InstanceEntityBean.InstanceColumnBean> copyCols, List<String> histColumnList,
            NmeInstanceEntity targetType, INmeConfigContext configContext) throws NmeConfigException {
        super((trans, ent) -> trans.getInstanceAccessor(ent),
                (trans, ent) -> trans.getInstanceAccessor(ent));
        AssertUtil.assertTrue(copyCols.size()>0, "At least one column must be passed in");
        this.targetType = targetType;

        // Only the first copy column's relationship name is read; every aggregation is assumed to
        // go through this one relationship.
        String relName = copyCols.get(0).getValueSource().getRelationshipName();
        this.relationship = targetType.getRelationshipByName(relName);
        NmeConfigUtil.assertNotNull(relationship,
                "Relationship '"+relName+"' not found on "+targetType.getName(), configContext);

        // For a backward relationship the child is the source, so the child key is read on the
        // source side and matched against the parent key on the target; a forward relationship
        // swaps both.
        if (relationship.isBackward()) {
            sourceType = relationship.getChild();
            sourceColumn = relationship.getChildKeyColumn();
            targetColumn = relationship.getParentKeyColumn();
        } else {
            sourceType = relationship.getParent();
            sourceColumn = relationship.getParentKeyColumn();
            targetColumn = relationship.getChildKeyColumn();
        }
        keyColumnType = sourceType.getColumnByName(sourceColumn).getType();
        // Both fields must be set before createSourceColumnList below, which reads them.
        this.relationshipType = relationship.getRelationshipType();
        this.backwardRelationship = relationship.isBackward();
        this.targetOrigin = copyCols.get(0).getOrigin();

        this.aggregations = createAggregations(copyCols, configContext);
        this.historizedAggregations = makeHistColumnList(histColumnList, configContext);
        this.sourceColumnList = createSourceColumnList(this.relationshipType, aggregations);
    }

    /**
     * Resolves each name on targetType, so targetType must already be set; an unknown name fails
     * through assertNotNull, and an empty list gives an empty array.
     */
    private INmeInstanceColumn[] makeHistColumnList(List<String> names, INmeConfigContext configContext) throws NmeConfigException {
        List<INmeInstanceColumn> ret = new ArrayList<>();
        for (String name: names) {
            INmeInstanceColumn col = targetType.getColumnByName(name);
            NmeConfigUtil.assertNotNull(col,
                    "Column '"+name+"' not found on "+targetType.getName(), configContext);
            ret.add(col);
        }
        return ret.toArray(new INmeInstanceColumn[0]);
    }

    /**
     * Starts from the aggregations' source columns; because the result is a Set, a system column
     * that is already listed is not added twice.
     */
    private Collection<String> createSourceColumnList(INmeInstanceRelationshipType relationshipType, List<ColumnAggregation> aggregations) {
        Set<String> ret = fillSourceColumnList(aggregations);
        // the system column of the source side is read too, unless it is the origin column
        if (backwardRelationship) {
            // Backward means the source records are children, so the child-side system column is
            // the one read.
            if (!"eng_origin".equals(this.relationshipType.getChildSystemColumn()))
                ret.add(relationshipType.getChildSystemColumn());
        } else {
            if (!"eng_origin".equals(this.relationshipType.getParentSystemColumn()))
                ret.add(this.relationshipType.getParentSystemColumn());
        }
        return ret;
    }

    /**
     * The accumulator is reset first so totals from the previous target record do not carry over.
     */
    @Override
    protected void updateBatchRecord(Accumulator accumulator, INmeBatchInstanceRecord target, Iterable<Map<String,Object>> group, INmeRecordHolder.INmeRecordWriter<INmeBatchInstanceRecord> writer) throws NmeException {
        accumulator.reset();
        for (Map<String,Object> travRec: group) {
            // satisfiesRelationship takes the parent record first: a backward target is the parent
            // and each grouped record the child, and a forward relationship reverses this.
            boolean include = backwardRelationship ?
                    relationshipType.satisfiesRelationship(target, travRec) :
                    relationshipType.satisfiesRelationship(travRec, target);
            if (include)
                accumulator.accumulate(travRec, target);
        }
        accumulator.updateBatchRecord(target);
        // Records the accumulator left unchanged are not passed to the writer.
        if (target.isDirty())
            writer.addRecord(target);
    }

    /**
     * Collects creation actions for every aggregation target column and every historized column;
     * null actions are skipped and duplicates collapse in the set.
     */
    @Override
    public Set<String> getProvidedActions() {
        Set<String> ret = new HashSet<>();
        for (ColumnAggregation agg: aggregations) {
            String act = NmeActionUtil.getColumnCreationAction(targetType, (INmeInstanceColumn)agg.targetColumn);
            if (act != null) ret.add(act);
        }
        for (INmeInstanceColumn col: historizedAggregations) {
            String act = NmeActionUtil.getColumnCreationAction(targetType, col);
            if (act != null) ret.add(act);
        }
        return ret;
    }

    /**
     * Lists the creation actions of the source columns each aggregation reads, both its direct
     * source column and every data column its expression uses, all looked up on sourceType.
     */
    @Override
    public Set<String> getRequiredActions() {
        Set<String> ret = new HashSet<>();
        for (ColumnAggregation agg: aggregations) {
            if (agg.sourceColumn != null) {
                String act = NmeActionUtil.getColumnCreationAction(sourceType, (INmeInstanceColumn)agg.sourceColumn);
                if (act != null) ret.add(act);
            }
            if (agg.expression != null) {
                for (String usedDataColumn : agg.expression.getUsedDataColumns(null)) {
                    String act = NmeActionUtil.getColumnCreationAction(sourceType, sourceType.getColumnByName(usedDataColumn));
                    if (act != null) ret.add(act);
                }
            }
        }
        return ret;
    }

    @Override
    public String toString() {
        // Gives, for example, "CopyColumns(Source -(rel)-> Target, origin)".
        return "CopyColumns("+sourceType.getName()+" -("+relationship.getName()+")-> "+targetType.getName()+", "+targetOrigin+")";
    }

}
