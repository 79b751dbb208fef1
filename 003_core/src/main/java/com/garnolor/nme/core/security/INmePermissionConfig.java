package com.garnolor.nme.core.security;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.batch.INmeBatchInterface;
import com.garnolor.nme.core.batch.INmeBatchOperation;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.services.INmeService;
import com.garnolor.nme.core.services.INmeServiceExecutor;

/**
 * Configuration of permissions.
 */
public interface INmePermissionConfig {

  /**
   * Validate provided permissions for entities.
   * 
   * @param dataModel data model
   * @param batchInterface batch interface
   * @param serviceExecutor service executor
   * @param configContext config context
   * @throws NmeConfigException
   */
  void validate(INmeDataModel dataModel, INmeBatchInterface batchInterface, INmeServiceExecutor serviceExecutor, INmeConfigContext configContext)
      throws NmeConfigException;

  /**
   * Determines whether running the batch operation is permitted.
   *
   * @param operation operation to be run as batch
   * @return true if the batch operation is permitted
   */
  boolean canRunBatch(INmeBatchOperation operation);

  /**
   * Determines whether calling the service is permitted.
   *
   * @param service service to be called
   * @return true if the service call is permitted
   */
  boolean canCallService(INmeService service);

  /**
   * Provide read security restrictions for an entity.
   * 
   * @param entity entity to be read
   * @return restrictions
   */
  INmeSecurityReadRestrictions getReadEntityRestrictions(INmeEntityBase entity);

  /**
   * Provide write security restrictions for an entity.
   * 
   * @param entity entity to be written
   * @return restrictions
   */
  INmeSecurityWriteRestrictions getWriteEntityRestrictions(INmeInstanceEntity entity);
}
