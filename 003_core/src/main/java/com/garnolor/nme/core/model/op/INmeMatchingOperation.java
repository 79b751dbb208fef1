package com.garnolor.nme.core.model.op;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeConsolidationAction;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeMasterEntity;

/**
 * Provides capability to match a record of an {@link INmeInstanceEntity} with a {@link INmeMasterEntity}.
 * <p>
 * The main purpose of the matching operation is to find the ID of {@link INmeMasterEntity} with which the {@link
 * INmeInstanceEntity} should be associated with and store it into the relationship column of the {@link
 * INmeInstanceEntity}. This class defines the capability and provides means of configuration of the matching operation.
 * <p>
 * A matching operation can be bound to one or more {@link INmeInstanceEntity}s or one or more
 * {@link INmeMasterEntity}s. On {@link INmeInstanceEntity}s that are configured to be bound to a
 * {@link INmeMasterEntity}, the operation will store the ID of a matching {@link INmeMasterEntity} into master
 * relationship column.
 */
public interface INmeMatchingOperation {

  /**
   * Common definition of new Matching
   */
  interface INmeMatchingDefinition {

    /**
     * Returns name of the relationship to assign Master Record
     *
     * @return String
     */
    String getName();

    /**
     * Returns name of newly created column leading to master entity id of its record
     *
     * @return String
     */
    String getMasterIdColumn();

    /**
     * Compares the configuration of matching definition
     *
     * @param other matching definition to compare with
     * @return true if name of the configuration is same
     */
    default boolean isSame(INmeMatchingDefinition other) {
      // Two definitions count as the same when their names are equal; the column names are not
      // compared, and a null name on this side throws NullPointerException.
      return this.getName().equals(other.getName());
    }

  }

  /**
   * Definition of Matching columns generated for given InstanceEntity
   */
  interface INmeMatchingColumns extends INmeMatchingDefinition {

    /**
     * Returns column name where the name of rule that assigned master is located
     *
     * @return name of column
     */
    String getMatchRuleNameColumn();

    /**
     * Returns column name where the match quality is located
     *
     * @return name of column
     */
    String getMatchQualityColumn();

    /**
     * Returns column name where the related match record is located
     *
     * @return name of column
     */
    String getMatchRelatedIdColumn();

    /**
     * Returns column name where the flag to isolate record is located. Used to unlink record from matched master.
     *
     * @return name of column
     */
    String getIsolateFlagColumn();

    /**
     * Returns column name where the flag to rematch record is located. Used to remove matched master and assign new.
     *
     * @return name of column
     */
    String getRematchFlagColumn();

    /**
     * Returns names of columns whose change is counted as intentional change leading to rematch of the record.
     *
     * @return name of columns
     */
    String[] getRematchIfChangedColumns();

    /**
     * Is there defined Proposals configuration?
     *
     * @return if there is configuration
     */
    boolean isProposals();

  }

  /**
   * Creates a {@link INmeConsolidationAction} configuration bound to a {@link INmeInstanceEntity}, if it configured to
   * be used by the {@link INmeInstanceEntity}.
   *
   * @param instanceEntity - instance entity to create the configuration for
   * @param context        - context of the operation
   * @return configuration settings for {@link INmeConsolidationAction}, {@code null} iff given {@link
   *     INmeInstanceEntity} is not configured to be matched by the given {@link INmeMatchingOperation}
   * @throws NmeException error creating the action for the instanceEntity
   */
  INmeConsolidationAction createAction(INmeInstanceEntity instanceEntity, INmeConfigContext context)
      throws NmeException;

  /**
   * Creates a {@link INmeConsolidationAction} configuration bound to a {@link INmeMasterEntity}, if it configured to be
   * used by the {@link INmeMasterEntity}.
   *
   * @param masterEntity - master entity to create the configuration for
   * @param context      - context of the operation
   * @return configuration settings for {@link INmeConsolidationAction}, {@code null} iff given {@link INmeMasterEntity}
   *     is not configured to be matched by the given {@link INmeMatchingOperation}
   * @throws NmeException error creating the action for the masterEntity
   */
  INmeConsolidationAction createAction(INmeMasterEntity masterEntity, INmeConfigContext context) throws NmeException;

  /**
   * Returns all matching definitions used in Matching
   *
   * @return array of definitions
   */
  INmeMatchingColumns[] getMatchings();

}
