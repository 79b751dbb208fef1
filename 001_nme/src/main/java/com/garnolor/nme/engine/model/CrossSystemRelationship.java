/*
 * Both factory methods ignore their entity, model and context arguments and return a new handler
 * on each call. The handler extends NmeAllEntityRelationshipType, so calls with generic record
 * types still pass through its same-class check and type dispatch before reaching the overloads
 * here. Those overloads answer true without reading either record.
 */
package com.garnolor.nme.engine.model;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeInstanceModel;
import com.garnolor.nme.core.model.INmeInstanceRelationshipType;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeMasterRelationshipType;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeBatchMasterRecord;
import com.garnolor.nme.core.model.trans.INmeInstanceRecord;
import com.garnolor.nme.core.model.trans.INmeMasterRecord;

import java.util.Map;

/**
 * Relationship type whose handlers report every parent and child pair as satisfying the relationship.
 */
public class CrossSystemRelationship implements INmeRelationshipTypeConfig {

  @Override
  public INmeInstanceRelationshipType createInstanceHandler(
      INmeInstanceEntity parentEntity, INmeInstanceEntity childEntity,
      INmeInstanceModel instanceModel, INmeConfigContext ctx) {
    return new CrossSystemRelTypeNme();
  }

  @Override
  public INmeMasterRelationshipType createMasterHandler(INmeMasterEntity parentEntity, INmeMasterEntity childEntity, INmeInstanceModel instanceModel, INmeConfigContext ctx) {
    return new CrossSystemRelTypeNme();
  }

  /**
   * Uses no state of the enclosing configuration; each overload below ignores its arguments.
   */
  private class CrossSystemRelTypeNme extends NmeAllEntityRelationshipType {
    
    /**
     * The two mixed overloads, with a column map on one side, are not reached through the base
     * class dispatch, which only pairs records of one class.
     */
    @Override
    public boolean satisfiesRelationship(INmeBatchInstanceRecord parent, Map<String, Object> child) { return true; }
    
    @Override
    public boolean satisfiesRelationship(Map<String, Object> parent, INmeBatchInstanceRecord child)  { return true; }
    
    @Override
    public boolean satisfiesRelationship(INmeBatchInstanceRecord parent, INmeBatchInstanceRecord child) { return true; }
    
    @Override
    public boolean satisfiesRelationship(INmeInstanceRecord parent, INmeInstanceRecord child) { return true; }
    
    @Override
    public boolean satisfiesRelationship(INmeMasterRecord parent, INmeMasterRecord child) { return true; }
    
    @Override
    public boolean satisfiesRelationship(INmeBatchMasterRecord parent, INmeBatchMasterRecord child) { return true; }
  }
  
}
