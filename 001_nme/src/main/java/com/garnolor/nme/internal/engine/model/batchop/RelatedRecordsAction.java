/*
 * Propagates changes along the master relationships in which this master entity is the child, as
 * one batch consolidation step. It first reads the change actions that each parent entity's run
 * published and rewrites the child records whose key column points at an affected parent id. It
 * then scans its own records and publishes change actions for its own children: a consolidated
 * deletion with or without a follower, or a loss of ownership. Named actions order the steps: this
 * one requires each parent's related-records action and provides its own, so parents always
 * publish before children read.
 */
package com.garnolor.nme.internal.engine.model.batchop;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.exec.INmeTaskExecutionContext;
import com.garnolor.nme.core.model.INmeConsolidationAction;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeMasterRelationship;
import com.garnolor.nme.core.model.MasterColumnOrigin;
import com.garnolor.nme.core.model.NmeActionUtil;
import com.garnolor.nme.core.model.SearchScope;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeBatchMasterAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchMasterAccessor.INmeReadChangesForRelatedEntities;
import com.garnolor.nme.core.model.batch.INmeBatchMasterAccessor.INmeWriteChangesForRelatedEntities;
import com.garnolor.nme.core.model.batch.INmeBatchMasterRecord;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.batch.INmeRecordHolder;
import com.garnolor.nme.core.model.batch.INmeRecordHolder.INmeRecordWriter;
import com.garnolor.nme.core.model.batch.INmeUnorderedInList;
import com.garnolor.nme.core.model.related.INmeRelatedRecordBehavior;
import com.garnolor.nme.core.model.related.INmeRelatedRecordBehavior.INmeRelatedEntitiesChangeTypeAction;
import com.garnolor.nme.core.model.related.INmeRelatedRecordResolver;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;
import com.garnolor.nme.dqc.operations.NmeRelatedRecordBehaviorUtils;
import com.garnolor.nme.dqc.operations.NmeRelatedRecordBehaviorUtils.ConsolidationDeleteWithFollower;
import com.garnolor.nme.io.DisposableHolder;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class RelatedRecordsAction implements INmeConsolidationAction {

    private INmeMasterEntity masterEntity;

    /**
     * Marker put into the old-to-new id sets in place of a new grouping value when the instance
     * record is deleted.
     */
    private final static long CONSTANT_FOR_DELETED_RECORD = 0L;

    public RelatedRecordsAction(INmeMasterEntity masterEntity) {
        this.masterEntity = masterEntity;
    }

    /**
     * When the entity is consolidated, this action also waits for its master action, since the
     * deletion handling reads the instance entity's grouping values.
     */
    @Override
    public Set<String> getRequiredActions() {
        Set<String> ret = new HashSet<>();
        if (masterEntity.getMasterType().hasConsolidation()) {
            ret.add(NmeActionUtil.getNamedAction(masterEntity, MasterColumnOrigin.MASTER.name()));
        }
        Collection<INmeMasterRelationship> relForBehavior = masterEntity.getRelatedRecordResolver().getChildRelationship();
        for (INmeMasterRelationship relationship : relForBehavior) {
            INmeMasterEntity parent = relationship.getParent();
            ret.add(NmeActionUtil.getNamedAction(parent, "RELATED_RECORDS"));
        }
        return ret;
    }

    @Override
    public Set<String> getProvidedActions() {
        // The name that child entities' instances of this action list as required, which chains
        // the cascade down the relationship tree.
        return Collections.singleton(NmeActionUtil.getNamedAction(masterEntity, "RELATED_RECORDS"));
    }

    @Override
    public void execute(INmeBatchTransaction trans, INmeProgressReporter progress, INmeTaskExecutionContext taskExecutionCtx) throws NmeException {
        // With no persistence access the action only marks progress as skipped; taskFinished is
        // not called on this path.
        if (taskExecutionCtx.getPersistenceAccessMode().isNoAccess()) {
            progress.setDetail("SKIPPED");
            return;
        }
        resolveRelatedAuthoredEntities(trans, progress);
    }

    /**
     * Parent changes are applied first, so that records rewritten from parent changes are the ones
     * read when deriving changes for this entity's children.
     */
    public void resolveRelatedAuthoredEntities(INmeBatchTransaction trans, INmeProgressReporter progress) throws NmeException {
        INmeBatchMasterAccessor masterAccessor = trans.getMasterAccessor(masterEntity);
        applyChangesFromParent(trans, masterAccessor, progress);
        prepareChangesForChildren(trans, masterAccessor);
    }

    private void prepareChangesForChildren(INmeBatchTransaction trans, INmeBatchMasterAccessor masterAccessor) throws NmeException {
        INmeRelatedRecordResolver resolveHelper = masterEntity.getRelatedRecordResolver();
        INmeWriteChangesForRelatedEntities changesForRelatedEntities = masterAccessor.getChangesForRelatedEntitiesWriter();
        // When no child needs resolving, nothing is published and the record scan is skipped.
        if (!changesForRelatedEntities.mustResolve()) {
            return;
        }
        // Built lazily on the first consolidated deletion, because building it needs a full pass
        // over the instance records.
        HashMap<Long, Set<Long>> oldToNewValues = null;
        for (INmeBatchMasterRecord record : masterAccessor.getRecordHolder().openReader()) {
            // An authored deletion with resolveDeleteAuthored set is skipped. Otherwise it can
            // match neither later test, which need the nature flag false, so authored deletions
            // never publish a change here.
            if (deleteAuthored(record, resolveHelper)) {
                continue;
            }
            if (deleteConsolidated(record, resolveHelper))
            {
                if (oldToNewValues == null) {
                    oldToNewValues = createOldToNewMasterIdsForInstances(trans);
                }
                resolveAndAddChangeForDeleteConsolidated(record, changesForRelatedEntities, oldToNewValues);
            } else if (loseOwnership(record, resolveHelper))
            {
                // Matches a record whose nature flag was true before and is false now.
                changesForRelatedEntities.addChange(record.getId(), NmeRelatedRecordBehaviorUtils.LOSE_OWNERSHIP);
            }
        }

    }

    private boolean deleteAuthored(INmeBatchMasterRecord record, INmeRelatedRecordResolver resolveHelper) {
        return record.isDeleted() && record.getNature() && resolveHelper.resolveDeleteAuthored();
    }

    private boolean deleteConsolidated(INmeBatchMasterRecord record, INmeRelatedRecordResolver resolveHelper) {
        return record.isDeleted() && !record.getNature() && resolveHelper.resolveDeleteConsolidated();
    }


    private boolean loseOwnership(INmeBatchMasterRecord record, INmeRelatedRecordResolver resolveHelper) {
        return resolveHelper.resolveLoseOwnership() && record.getOldNature() && !record.getNature();
    }

    private void resolveAndAddChangeForDeleteConsolidated(INmeBatchMasterRecord record,
                                                           INmeWriteChangesForRelatedEntities changes,
                                                           HashMap<Long, Set<Long>> oldToNewValues) {
        // The grouping values that instances formerly grouped under this record now have; null
        // means no instance had this record as its old value, and no change is published.
        Set<Long> instancesIds = oldToNewValues.get(record.getId());
        if (instancesIds == null) {
            return;
        }
        // Worked cases: {0} means all instances were deleted; {42} gives follower 42; {0, 42}
        // gives follower 42; {42, 57} and any set of three or more give no follower.
        switch (instancesIds.size()) {
            case 1:
                if (instancesIds.contains(CONSTANT_FOR_DELETED_RECORD)) {
                    changes.addChange(record.getId(), NmeRelatedRecordBehaviorUtils.CONSOLIDATED_DELETED_ALL_INSTANCES_DELETED);
                } else {
                    changes.addChange(record.getId(), new ConsolidationDeleteWithFollower(instancesIds.iterator().next()));
                }
                return;
            case 2:
                if (instancesIds.contains(CONSTANT_FOR_DELETED_RECORD)) {
                    // the follower is the id that is not the deleted marker
                    Iterator<Long> iterator = instancesIds.iterator();
                    Long next = iterator.next();
                    // Long compared with a long primitive unboxes, so this is a numeric test, not
                    // an identity test.
                    if (next == CONSTANT_FOR_DELETED_RECORD) {
                        changes.addChange(record.getId(), new ConsolidationDeleteWithFollower(iterator.next()));
                    } else {
                        changes.addChange(record.getId(), new ConsolidationDeleteWithFollower(next));
                    }
                } else {
                    changes.addChange(record.getId(), NmeRelatedRecordBehaviorUtils.CONSOLIDATED_DELETED_WITHOUT_FOLLOWER);
                }
                return;
            default:
                changes.addChange(record.getId(), NmeRelatedRecordBehaviorUtils.CONSOLIDATED_DELETED_WITHOUT_FOLLOWER);
        }
    }

    /**
     * Maps each instance's old grouping value to the set of its new grouping values. The set drops
     * duplicates, so many instances moving to the same master count once.
     */
    private HashMap<Long, Set<Long>> createOldToNewMasterIdsForInstances(INmeBatchTransaction trans) throws NmeException {
        HashMap<Long, Set<Long>> oldToNewValues = new HashMap<>();
        INmeRecordHolder<INmeBatchInstanceRecord> recordHolder = trans.getInstanceAccessor(masterEntity.getConsolidation().getCorrespondingInstanceEntity()).getRecordHolder();
        String groupingColumn = masterEntity.getConsolidation().getGroupingColumn();
        for (INmeBatchInstanceRecord instanceRecord : recordHolder.openReader()) {
            // Casts assume the grouping column holds Long values.
            Long oldValue = (Long) instanceRecord.getOldValue(groupingColumn);
            Set<Long> longs = oldToNewValues.computeIfAbsent(oldValue, none -> new HashSet<>());
            // Deleted instances add the marker instead of their current value, which is how the
            // all-deleted case is told apart.
            longs.add(instanceRecord.isDeleted()? CONSTANT_FOR_DELETED_RECORD: (Long)instanceRecord.getValue(groupingColumn));
        }
        return oldToNewValues;
    }



    private void applyChangesFromParent(INmeBatchTransaction trans, INmeBatchMasterAccessor masterAccessor, INmeProgressReporter progress) throws NmeException {
        Collection<INmeMasterRelationship> relForBehavior = masterEntity.getRelatedRecordResolver().getChildRelationship();

        // Without child relationships the step still reports zero affected records and finishes
        // the progress task.
        if (relForBehavior.isEmpty()) {
            addMonitoringMessage(progress, 0L);
            return;
        }

        long count = 0L;
        for (INmeMasterRelationship relationship : relForBehavior) {
            INmeMasterEntity parent = relationship.getParent();
            INmeReadChangesForRelatedEntities changes = trans.getMasterAccessor(parent).getChangesForRelatedEntitiesReader();
            // A parent that published nothing adds no work for this relationship.
            if (!changes.hasChange()) {
                continue;
            }

            INmeRelatedRecordBehavior relatedRecordBehavior = relationship.getRelatedRecordBehavior();
            Set<Long> affectedIds = new HashSet<>();
            for (Map.Entry<Long, INmeRelatedEntitiesChangeTypeAction> entry : changes.getChanges().entrySet()) {
                // needChange filters parent ids by this relationship's behavior; only the kept ids
                // drive the database lookup below.
                if (entry.getValue().needChange(relatedRecordBehavior)) {
                    affectedIds.add(entry.getKey());
                }
            }
            if (affectedIds.isEmpty()) {
                continue;
            }
            // Reader and writer are on the same holder: every batch record is written back,
            // changed or not, so the holder keeps its full content while changed ones are counted.
            Iterable<INmeBatchMasterRecord> reader = masterAccessor.getRecordHolder().openReader();
            INmeRecordWriter<INmeBatchMasterRecord> writer = masterAccessor.getRecordHolder().openWriter();
            String childKeyColumn = relationship.getChildKeyColumn();

            for (INmeBatchMasterRecord record : reader) {
                if (applyChanges(changes, relatedRecordBehavior, childKeyColumn, record)) {
                    count++;
                }

                writer.addRecord(record);
            }

            // Loads stored records, not yet in the batch, whose child key column holds one of the
            // affected parent ids; only those actually changed are appended to the writer.
            INmeUnorderedInList<INmeBatchMasterRecord> inList = masterAccessor.createUnorderedDbInList(childKeyColumn, SearchScope.EXISTING);
            try {
                for (Long effectedId : affectedIds) {
                    inList.addRequest(effectedId);
                }
                for (INmeBatchMasterRecord record : inList.getMatched()) {
                    if (applyChanges(changes, relatedRecordBehavior, childKeyColumn, record)) {
                        writer.addRecord(record);
                        count++;
                    }
                }
                // Closing inside the try commits the rewritten holder before the in-list is
                // disposed; on an exception the writer is left unclosed but the in-list is still
                // disposed.
                writer.close();
            } finally {
                DisposableHolder.safeDispose(inList);
            }
        }

        // The count sums changed records over all relationships, from the batch pass and the
        // stored-records pass alike.
        addMonitoringMessage(progress, count);
    }


    /**
     * Sets the affected-records detail and ends the progress task; both return paths of the parent
     * step end here.
     */
    private void addMonitoringMessage(INmeProgressReporter progress, long count) {
        progress.setDetail(MessageFormat.format("{0} affected record(s)", count));
        progress.taskFinished();
    }

    private boolean applyChanges(INmeReadChangesForRelatedEntities changes, INmeRelatedRecordBehavior relatedRecordBehavior, String childKeyColumn, INmeBatchMasterRecord record) throws NmeException {
        // Only records whose nature flag is true are changed; others return false and are written
        // back untouched.
        if (record.getNature()) {
            Long foreignKey = (Long) record.getValue(childKeyColumn);
            // The key column value is cast to Long and used to look up the parent's change action.
            INmeRelatedEntitiesChangeTypeAction changeType = changes.getChanges().get(foreignKey);

            if (changeType != null) {
                // The result is whatever applyChange reports, which decides both counting and, for
                // stored records, whether the record is written.
                return changeType.applyChange(record, relatedRecordBehavior, childKeyColumn);
            }
        }
        return false;
    }

    /**
     * Nothing is done in read-only online mode.
     */
    @Override
    public void executeReadOnlyOnline(INmeOnlineTransaction trans) {

    }

    @Override
    public Collection<INmeEntityBase> getReadEntities() {
        ArrayList<INmeEntityBase> entities = new ArrayList<>();
        if (masterEntity.getMasterType().hasConsolidation()) {
            entities.add(masterEntity.getConsolidation().getCorrespondingInstanceEntity());
        }
        Collection<INmeMasterRelationship> relForBehavior = masterEntity.getRelatedRecordResolver().getChildRelationship();
        for (INmeMasterRelationship relationship : relForBehavior) {
            entities.add(relationship.getParent());
        }
        return entities;
    }

    @Override
    public Collection<INmeEntityBase> getWrittenEntities() {
        return Collections.singletonList(masterEntity);
    }

    @Override
    public INmeConsolidationAction.NmeRestartColumnPair[] getRestartColumns() {
        return null;
    }

    @Override
    public String toString() {
        // Label of the form Related records(view.entity), used when the action is printed.
        return "Related records(" + masterEntity.getView().getName() + '.' + masterEntity.getName() + ')';
    }


}
