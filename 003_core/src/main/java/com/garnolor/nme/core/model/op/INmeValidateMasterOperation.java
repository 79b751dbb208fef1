package com.garnolor.nme.core.model.op;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeConsolidationAction;
import com.garnolor.nme.core.model.INmeMasterEntity;

/**
 * Provides capabilities to validate a record of an {@link INmeMasterEntity} .
 * <p>
 * The validate master operation is one of the operations that are performed on a {@link INmeMasterEntity} records.
 * This class defines the capability and provides means of configuration of the valid master operations. A
 * validate master operation can be bound to one or more {@link INmeMasterEntity}s as part of the {@link
 * INmeDataModel} configuration.
 */
public interface INmeValidateMasterOperation {

  /**
   * Creates a {@link INmeConsolidationAction} configuration bound to a {@link INmeMasterEntity}, if it configured to
   * be used on the {@link INmeMasterEntity}.
   *
   * @param masterEntity - master entity to create the configuration for
   * @param context      - context of the operation
   * @return configuration settings for {@link INmeConsolidationAction}, {@code null} iff given {@link
   *     INmeMasterEntity} is not configured to be validated by the given {@link INmeValidateMasterOperation}
   * @throws NmeException error creating the action for the masterEntity
   */
  INmeConsolidationAction createAction(INmeMasterEntity masterEntity, INmeConfigContext context) throws NmeException;

}
