package com.garnolor.nme.core.model.op;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeConsolidationAction;
import com.garnolor.nme.core.model.INmeMasterEntity;

import java.util.Collection;

/**
 * Provides capability to merge a records of two {@link INmeInstanceEntity}s based on condition.
 * <p>
 * The merging operation is one of the operations that are performed on a {@link INmeMasterEntity} and emplace their
 * result as changes of data in all of its related {@link INmeInstanceEntity} records. This class defines the capability
 * and provides means of configuration of the merging operation. A merging operation can be bound to one or more
 * {@link INmeMasterEntity}s as part of the {@link INmeMasterEntity.INmeMasterConsolidation} configuration.
 * <p>
 * The merging operation can modify any of attributes or relationships columns, based on the condition and merge related
 * rule. INME performs the merging operation only on records of those {@link INmeInstanceEntity}s that are
 * associated to the {@link INmeMasterEntity}.
 */
public interface INmeMergingOperation {

  /**
   * Configuration settings for {@link INmeMergingAction} bound to an {@link INmeMasterEntity}. If a filter condition
   * is used, this configuration provides access to it.
   * <p>
   * Goal of {@link INmeMergingAction} is to change data of the of the {@link INmeMasterEntity} related rows.
   */
  interface INmeMergingAction extends INmeConsolidationAction {

    /**
     * Expression instance.
     *
     * @return filter instance
     */
    INmeExpressionInstance getFilterExpression();

    /**
     * Filtered columns used for filtering.
     *
     * @return column names
     */
    Collection<String> getFilterColumns();

  }

  /**
   * Creates a {@link INmeMergingAction} configuration bound to a {@link INmeMasterEntity}, if it configured to be used
   * by the {@link INmeMasterEntity}.
   *
   * @param masterEntity        target master entity
   * @param masterConsolidation - processing consolidation
   * @param context             - context of the operation
   * @return configuration settings for {@link INmeMergingAction}, {@code null} iff given {@link INmeMasterEntity} is
   *     not configured to be merged by the given {@link INmeMergingOperation}
   * @throws NmeException error creating the action for the masterEntity
   */
  INmeMergingAction createAction(INmeMasterEntity masterEntity,
      INmeMasterEntity.INmeMasterConsolidation masterConsolidation, INmeConfigContext context) throws NmeException;

}
