/*
 * Defines named custom actions for an entity. A config creates an action from the data model, the
 * entity and the config context. The action runs on a record id and returns a message and an error
 * message.
 */
package com.garnolor.nme.core.model.customaction;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeEntityBase;

import java.util.Collection;

public interface INmeCustomActions {

  interface INmeCustomAction {

    String getName();

    INmeCustomActionResult execute(long id);

  }

  interface INmeCustomActionConfig {

    String getName();

    /**
     * Creation may throw NmeConfigException, while execute declares no checked exception.
     */
    INmeCustomAction create(INmeDataModel model, INmeEntityBase entity, INmeConfigContext context)
        throws NmeConfigException;

  }

  interface INmeCustomActionResult {

    String getMessage();

    String getErrorMessage();

  }

  Collection<INmeCustomAction> getCustomActions(INmeEntityBase entity);

}
