/*
 * Builds relationship handlers between a parent and a child entity, one method for instance-layer
 * entities and one for master entities. Both receive the instance model and a context, and they
 * report invalid configuration as NmeConfigException.
 */
package com.garnolor.nme.engine.model;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeInstanceModel;
import com.garnolor.nme.core.model.INmeInstanceRelationshipType;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeMasterRelationshipType;

public interface INmeRelationshipTypeConfig {

  INmeInstanceRelationshipType createInstanceHandler(INmeInstanceEntity parentEntity, INmeInstanceEntity childEntity, INmeInstanceModel instanceModel, INmeConfigContext ctx) throws NmeConfigException;

  INmeMasterRelationshipType createMasterHandler(INmeMasterEntity parentEntity, INmeMasterEntity childEntity, INmeInstanceModel instanceModel, INmeConfigContext ctx) throws NmeConfigException;

}
