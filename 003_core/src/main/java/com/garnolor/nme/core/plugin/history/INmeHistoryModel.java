package com.garnolor.nme.core.plugin.history;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.persistence.INmePersistentTransaction;
import com.garnolor.nme.core.security.INmeServiceRequestInfo;

import java.util.List;

/**
 * Model of history.
 */
public interface INmeHistoryModel {

  /**
   * Get all entities of the history model.
   * 
   * @return list of all entities
   */
  List<INmeHistoryEntity> getEntities() ;

  /**
   * Get history entity corresponding to any engine entity.
   * 
   * @param entity engine entity
   * @return engine history entity
   */
  INmeHistoryEntity getHistoryEntity(INmeEntityBase entity);

  /**
   * Get history entity corresponding to an engine instance entity.
   * 
   * @param entity instance entity
   * @return instance entity in history
   */
  INmeHistoryInstanceEntity getHistoryEntity(INmeInstanceEntity entity);

  /**
   * Get history entity corresponding to an engine master entity.
   * 
   * @param entity engine master entity
   * @return master entity in history
   */
  INmeHistoryMasterEntity getHistoryEntity(INmeMasterEntity entity);

  /**
   * Get history entity.
   * 
   * @param entityName history entity name
   * @return history entity
   */
  INmeHistoryEntity getHistoryEntity(String entityName);

  /**
   * Create a write transaction.
   * 
   * @return write transaction
   * @throws NmeException
   */
  INmePersistentTransaction createWriteTransaction() throws NmeException;

  /**
   * Create a new read transaction.
   * 
   * @return read transaction for history
   * @throws NmeException
   */
  INmeHistoryReadTransaction createReadTransaction() throws NmeException;

  /**
   * Create a new read transaction, secured.
   * 
   * @param requestInfo request information
   * @return read transaction for history
   * @throws NmeException
   */
  INmeHistoryReadTransaction createReadTransaction(INmeServiceRequestInfo requestInfo) throws NmeException;

  /**
   * Create a purge action. Purge action is used for deletion of persisted history data.
   * 
   * @return purge action
   * @throws NmeException
   */
  INmeHistoryPurgeAction createPurge() throws NmeException;

  /**
   * Purge action is used for deletion of persisted history data.
   */
  public interface INmeHistoryPurgeAction {

    /**
     * Add entity to be purged with time to keep data for.
     * 
     * @param entity entity to be purged
     * @param keepSec seconds to keep data
     */
    void addPurge(INmeEntityBase entity, long keepSec) ;

    /**
     * Execute the purge action.
     * 
     * @throws NmeException
     */
    void execute() throws NmeException;
  }
}
