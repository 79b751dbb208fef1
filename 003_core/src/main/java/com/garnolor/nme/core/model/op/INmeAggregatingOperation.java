package com.garnolor.nme.core.model.op;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeConsolidationAction;
import com.garnolor.nme.core.model.INmeInstanceEntity;

/**
 * Provides capability to aggregate (regroup) the records from a group of instance entities using a column.
 * <p>
 * The aggregation operation is one of the operations that are performed on a {@link INmeMasterEntity} and emplace their
 * result to a set of {@link INmeInstanceEntity}. This class defines the capability and provides means of configuration
 * of the aggregation operation. An aggregation operation can be bound to one or more {@link INmeMasterEntity}s as part
 * of the {@link INmeMasterConsolidation} configuration. INME performs the aggregation operation only on records of those
 * {@link INmeInstanceEntity}s that are associated to the {@link INmeMasterEntity} and are part of the same group set.
 */
public interface INmeAggregatingOperation {

  /**
   * Configuration settings for {@link INmeAggregationAction} bound to an {@link INmeInstanceEntity}. If a group set,
   * defined at {@link INmeInstanceEntity}, is used, this configuration provides access to its
   * {@link INmeAggregationAction}.
   * <p>
   * Goal of {@link INmeAggregationAction} is to regroup the content of the group set.
   */
  interface INmeAggregationAction extends INmeConsolidationAction {

    /**
     * Name of the grouping column.
     *
     * @return name of the grouping column
     */
    String getGroupingColumn();

  }

  /**
   * Creates a {@link INmeAggregationAction} configuration bound to a {@link INmeInstanceEntity}, if it configured to be
   * used by the {@link INmeInstanceEntity} (either directly or indirectly, via a group set).
   *
   * @param instanceEntity - instance entity to create the configuration for
   * @param context        - context of the operation
   * @return configuration settings for {@link INmeAggregationAction}, {@code null} iff given {@link INmeInstanceEntity}
   *     is not configured to be handled by the given {@link INmeAggregatingOperation}
   * @throws NmeException error creating the action for the instanceEntity
   */
  INmeAggregationAction createAction(INmeInstanceEntity instanceEntity, INmeConfigContext context) throws NmeException;

}
