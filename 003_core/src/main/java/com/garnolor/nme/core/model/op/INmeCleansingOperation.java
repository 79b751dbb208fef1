package com.garnolor.nme.core.model.op;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeConsolidationAction;
import com.garnolor.nme.core.model.INmeInstanceEntity;

/**
 * Provides capabilities to cleanse a record of an {@link INmeInstanceEntity}.
 * <p>
 * The cleansing operation is one of the operations that are performed on a {@link INmeInstanceEntity} and modify the
 * record data. This class defines the capability and provides means of configuration of the cleansing operations. A
 * cleansing operation can be bound to one or more {@link INmeInstanceEntity}s as part of the {@link INmeDataModel}
 * configuration. INME performs those configured cleansing operations on all new records of the {@link
 * INmeInstanceEntity}.
 */
public interface INmeCleansingOperation {

  /**
   * Creates a {@link INmeConsolidationAction} configuration bound to a {@link INmeInstanceEntity}, if it configured to
   * be used on the {@link INmeInstanceEntity}.
   *
   * @param instanceEntity - instance entity to create the configuration for
   * @param context        - context of the operation
   * @return configuration settings for {@link INmeConsolidationAction}, {@code null} iff given {@link
   *     INmeInstanceEntity} is not configured to be cleansed by the given {@link INmeCleansingOperation}
   * @throws NmeException error creating the action for the instanceEntity
   */
  INmeConsolidationAction createAction(INmeInstanceEntity instanceEntity, INmeConfigContext context)
      throws NmeException;

}
