/*
 * Provides ready-made change actions that decide what happens to a child master record when its
 * parent changes. Each action pairs needChange, which reads the configured
 * INmeRelatedRecordBehavior to say whether the action applies, with applyChange, which acts on the
 * record and may use the given child key column. Three actions are shared stateless constants,
 * while ConsolidationDeleteWithFollower carries the follower id to point the child to.
 * canResolveRelationship states which relationships these actions fit.
 */
package com.garnolor.nme.dqc.operations;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeMasterColumn;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeMasterRelationship;
import com.garnolor.nme.core.model.MasterColumnOrigin;
import com.garnolor.nme.core.model.batch.INmeBatchMasterRecord;
import com.garnolor.nme.core.model.related.INmeRelatedRecordBehavior;

/**
 * This class has some usual implementations of {@link INmeRelatedRecordBehavior.INmeRelatedEntitiesChangeTypeAction}
 */
public class NmeRelatedRecordBehaviorUtils {
    /**
     * Used when a consolidated parent is deleted. needChange is true whenever allInstancesDeleted
     * is anything but KEEP. applyChange then deletes the child, ignores childKeyColumn and always
     * returns true.
     */
    public static final INmeRelatedRecordBehavior.INmeRelatedEntitiesChangeTypeAction CONSOLIDATED_DELETED_ALL_INSTANCES_DELETED =
            new INmeRelatedRecordBehavior.INmeRelatedEntitiesChangeTypeAction() {
                @Override
                public boolean applyChange(final INmeBatchMasterRecord record, final INmeRelatedRecordBehavior behavior,
                                           final String childKeyColumn) {
                    record.delete();

                    return true;
                }

                @Override
                public boolean needChange(final INmeRelatedRecordBehavior behavior) {
                    return behavior.onConsolidatedParentDelete().allInstancesDeleted() !=
                            INmeRelatedRecordBehavior.AllInstanceDeletedType.KEEP;
                }
            };

    private static final String EXCEPTION = "MDC cannot applied this changes. Consolidated master is deleted without follower. ";
    /**
     * applyChange never changes the record and always throws. It first searches the entity's
     * relationships for one in which this entity is the child through the same key column, so that
     * the message can name the parent entity, the key column's old value and the record. Without
     * such a match, only the bare prefix is thrown. needChange is true when followerMissing is not
     * KEEP.
     */
    public static final INmeRelatedRecordBehavior.INmeRelatedEntitiesChangeTypeAction CONSOLIDATED_DELETED_WITHOUT_FOLLOWER =
            new INmeRelatedRecordBehavior.INmeRelatedEntitiesChangeTypeAction() {
                @Override
                public boolean applyChange(final INmeBatchMasterRecord record, final INmeRelatedRecordBehavior behavior,
                                           final String childKeyColumn) throws NmeException {
                    final INmeMasterEntity entity = record.getEntity();

                    for (final INmeMasterRelationship relationship : entity.getRelationships()) {
                        if (relationship.getChild().equals(entity) && relationship.getChildKeyColumn().equals(childKeyColumn)) {
                            throw new NmeException(EXCEPTION + "Parent entity " + relationship.getParent() +
                                    ", with id: " + record.getOldValue(childKeyColumn) +
                                    ", affected child record: " + record);
                        }
                    }

                    throw new NmeException(EXCEPTION);
                }

                @Override
                public boolean needChange(final INmeRelatedRecordBehavior behavior) {
                    return behavior.onConsolidatedParentDelete().followerMissing() !=
                            INmeRelatedRecordBehavior.FollowerMissingType.KEEP;
                }
            };

    /**
     * Points the child key column at the follower id given at construction. For example, a child
     * holding a deleted parent's id, with follower 42, ends with 42 in that column. needChange is
     * true when followerExist is not KEEP.
     */
    public static class ConsolidationDeleteWithFollower implements INmeRelatedRecordBehavior.INmeRelatedEntitiesChangeTypeAction {
        private final long follower;

        public ConsolidationDeleteWithFollower(final long follower) {
            this.follower = follower;
        }

        @Override
        public boolean applyChange(final INmeBatchMasterRecord record, final INmeRelatedRecordBehavior behavior,
                                   final String childKeyColumn) {
            record.setValue(childKeyColumn, follower);

            return true;
        }

        @Override
        public boolean needChange(final INmeRelatedRecordBehavior behavior) {
            return behavior.onConsolidatedParentDelete().followerExist() !=
                    INmeRelatedRecordBehavior.FollowerExistType.KEEP;
        }
    }

    /**
     * A combined record loses ownership through setNature(false) when canLoseRecordOwnership
     * allows it. Any other record is deleted when canDeleteAuthoredRecord allows it. needChange is
     * true if either permission is granted, so a record may reach applyChange, stay untouched
     * because its own kind's permission is off, and still return true.
     */
    public static final INmeRelatedRecordBehavior.INmeRelatedEntitiesChangeTypeAction LOSE_OWNERSHIP =
            new INmeRelatedRecordBehavior.INmeRelatedEntitiesChangeTypeAction() {
                @Override
                public boolean applyChange(final INmeBatchMasterRecord record, final INmeRelatedRecordBehavior behavior,
                                           final String childKeyColumn) throws NmeException {
                    if (record.isCombine()) {
                        if (behavior.onParentLoseOwnership().canLoseRecordOwnership()) {
                            record.setNature(false);
                        }
                    } else {
                        if (behavior.onParentLoseOwnership().canDeleteAuthoredRecord()) {
                            record.delete();
                        }
                    }

                    return true;
                }

                @Override
                public boolean needChange(final INmeRelatedRecordBehavior behavior) {
                    final INmeRelatedRecordBehavior.INmeOnParentLoseOwnership loseOwnership =
                            behavior.onParentLoseOwnership();
                    return loseOwnership.canDeleteAuthoredRecord() || loseOwnership.canLoseRecordOwnership();
                }
            };

    /**
     * Checks whether the relationship can be resolved by these actions: the child key column must be a master column,
     * the child entity must support authoring and the parent key column must be "id".
     *
     * @param relationship relationship of parent to child
     * @return true if the relationship can be resolved by this class
     */
    public static boolean canResolveRelationship(INmeMasterRelationship relationship) {
        // The looked-up column is dereferenced directly, so the child key column has to exist on
        // the child entity.
        INmeMasterColumn childColumn = relationship.getChild().getColumnByName(relationship.getChildKeyColumn());
        // All three conditions must hold. For example, a parent key column of "code" fails even
        // when the child column has MASTER origin and the child entity supports authoring.
        return (childColumn.getOrigin() == MasterColumnOrigin.MASTER && relationship.getChild().getMasterType().hasAuthoring() && "id".equals(relationship.getParentKeyColumn()));
    }

}
