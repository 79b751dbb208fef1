package com.garnolor.nme.core.security;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.batch.INmeBatchInterface;
import com.garnolor.nme.core.batch.INmeBatchOperation;
import com.garnolor.nme.core.exec.NmeTaskMetadata;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.services.INmeService;
import com.garnolor.nme.core.services.INmeServiceExecutor;

/**
 * Configuration of an authorizator, instantiates authorizator.
 */
public interface INmeAuthorizationConfig {

  /**
   * Creates an Authorizator.
   *
   * @param dataModel data model
   * @param batchInterface batch interface
   * @param serviceExecutor service executor
   * @param configContext config context
   * @return authorizator instance
   * @throws NmeConfigException
   */
  INmeAuthorizator createAuthorizator(INmeDataModel dataModel, INmeBatchInterface batchInterface, INmeServiceExecutor serviceExecutor,
      INmeConfigContext configContext) throws NmeConfigException;

  /**
   * Authorizator determining what actions can be performed by a user.
   */
  public interface INmeAuthorizator {

    /**
     * Determines whether the user is permitted to run the batch operation.
     *
     * @param identity user who runs the batch
     * @param operation operation to be run as batch
     * @param taskMetadata task metadata
     * @return true if the batch operation is permitted
     */
    boolean canRunBatch(IIdentity identity, INmeBatchOperation operation, NmeTaskMetadata taskMetadata);

    /**
     * Determines whether the user is permitted to call the service.
     *
     * @param identity user who calls the service
     * @param service service to be called
     * @return true if the service call is permitted
     */
    boolean canCallService(IIdentity identity, INmeService service);

    /**
     * Provide read security restrictions for an entity and session.
     * 
     * @param identity user who will read by this session
     * @param entity entity to be read
     * @return restrictions
     */
    INmeSecurityReadRestrictions getReadEntityRestrictions(IIdentity identity, INmeEntityBase entity);

    /**
     * Provide write security restrictions for an entity and session.
     * 
     * @param identity user who will write by this session
     * @param entity entity to be written
     * @return restrictions
     */
    INmeSecurityWriteRestrictions getWriteEntityRestrictions(IIdentity identity, INmeInstanceEntity entity);
  }
}
