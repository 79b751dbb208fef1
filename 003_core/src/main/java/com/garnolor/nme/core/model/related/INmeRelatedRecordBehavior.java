package com.garnolor.nme.core.model.related;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.batch.INmeBatchMasterRecord;

/**
 * End-point for related record behaviors, i.e. deleting or keeping such related records when their parent is deleted.
 */
public interface INmeRelatedRecordBehavior {

  /**
   * Behavior applied when the record that authored this related record is deleted.
   */
  INmeOnAuthoredParentDelete onAuthoredParentDelete();

  /**
   * Behavior applied when the parent loses ownership of this related record.
   */
  INmeOnParentLoseOwnership onParentLoseOwnership();

  /**
   * Behavior applied when the consolidated parent of this related record is deleted.
   */
  INmeOnConsolidatedParentDelete onConsolidatedParentDelete();

  /**
   * A configuration of the behaviour of the related record when author of the record is deleted.
   * <p>
   * In general terms:<ul><li>authored means that this related record was created by the record whose deletion is
   * currently processed</li><li>received is that opposite, e.g. foreign keys point to this record and the record being
   * deleted had its field pointing to it</li></ul>
   *
   * <p>IMPORTANT: specification of the behaviors forms a hierarchy where each subsequent element either does ``and``
   * of what is described or ignores it (depending whether it gives else safe default or scarier alternative).
   */
  interface INmeOnAuthoredParentDelete {

    /**
     * Returns whether it is allowed to delete record that is authored by the record being deleted.
     *
     * @return given record should be deleted in case of deletion of its authored parent
     */
    boolean canDeleteAuthoredRecord();

    /**
     * Returns whether it is allowed to transfer ownership of this record to surviving deleted record when its current
     * owner is deleted.
     *
     * @return true iff record ownership should be transferred to the surviving record, false if not
     */
    boolean canFollowSurvivor();

    /**
     * Returns whether it is allowed to lose ownership on the related record if its parent stops to exist.
     *
     * @return ``true`` if record is allowed to be lost, ``false`` if not
     */
    boolean canLoseRecordOwnership();

  }

  /**
   * A configuration of the behaviour of the related record when it loses the ownership status on the record that is
   * the subject of the action, which currently did happen.
   *
   */
  interface INmeOnParentLoseOwnership {

    /**
     * Whether the related record may be deleted once its parent has lost ownership.
     */
    boolean canDeleteAuthoredRecord();

    /**
     * Whether the related record may be left without an owner once its parent has lost ownership.
     */
    boolean canLoseRecordOwnership();

  }

  /**
   * Type of action performed on a record that owns the merged deleted records when all these deleted records are
   * deleted. For more details see {@link INmeOnConsolidatedParentDelete#allInstancesDeleted()}.
   */
  enum AllInstanceDeletedType {
    /**
     * Delete the record that owns the merged records
     */
    DELETE,
    /**
     * Keep the record and unset it's merge record flag
     */
    KEEP
  }

  /**
   * Type of action performed on a record that owns the merged deleted records when appropriate substitution record for
   * them is found. For more details see {@link INmeOnConsolidatedParentDelete#followerExist()}.
   */
  enum FollowerExistType {
    /**
     * Keep the record
     */
    KEEP,
    /**
     * Transfer the owned records to the appropriate substitution
     */
    FOLLOW
  }

  /**
   * Type of action performed on a record that owns the merged deleted records when appropriate substitution record for
   * them is not found. For more details see {@link INmeOnConsolidatedParentDelete#followerMissing()}.
   */
  enum FollowerMissingType {
    /**
     * Raise {@link NmeException} and break.
     */
    EXCEPTION,
    /**
     * Do nothing
     */
    KEEP
  }

  /**
   * A configuration of the behaviour of the related record when its consolidated parent is deleted.
   *
   */
  interface INmeOnConsolidatedParentDelete {

    /**
     * Returns which action should be taken on the record owning consolidated deleted records.
     *
     * @return type of action
     */
    AllInstanceDeletedType allInstancesDeleted();

    /**
     * Returns which action should be taken on the record owning consolidated deleted records, appropriate substitution
     * record(s) exist.
     *
     * @return type of action
     */
    FollowerExistType followerExist();

    /**
     * Returns which action should be taken on the record owning consolidated deleted records, appropriate substitution
     * record(s) is missing. In this action, the action specified in {@link #followerExist()} is ignored.
     *
     * @return type of action
     */
    FollowerMissingType followerMissing();

  }

  /**
   * Action that contains information about what to do if there is read-only change of primary record of authored
   * released record.
   *
   *
   */
  interface INmeRelatedEntitiesChangeTypeAction {

    /**
     * Applies the change on the instances based on this action and other settings
     *
     * @param switchedRecord               primary record that change point towards
     * @param relatedRecordBehaviour       behaviour for handling entities linked to this record
     * @param relationshipToPreviousRecord name of the related entity
     * @return true if there are some changes in the system related to this action
     * @throws NmeException exception during apply of the action
     */
    public boolean applyChange(INmeBatchMasterRecord switchedRecord, INmeRelatedRecordBehavior relatedRecordBehaviour,
        String relationshipToPreviousRecord) throws NmeException;

    /**
     * Checks if the action plans any kind of change in the system
     *
     * @param relatedRecordBehaviour behaviour for performing the handling
     * @return true is there any change operation in the system if action is applied
     */
    public boolean needChange(INmeRelatedRecordBehavior relatedRecordBehaviour);

  }

}
