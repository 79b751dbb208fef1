package com.garnolor.nme.core.plugin.history;

import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.persistence.ExpectedDataSize;
import com.garnolor.nme.core.persistence.NmeOrderDefinition;
import com.garnolor.nme.core.persistence.NmeSearchParameters;

/**
 * Read transaction for history.
 */
public interface INmeHistoryReadTransaction {

  /**
   * Commit the transaction. This should be called explicitly after use.
   * 
   * @throws NmeException
   */
  void commit() throws NmeException;

  /**
   * Rollback the transaction.
   * 
   * @throws NmeException
   */
  void rollback() throws NmeException;

  /**
   * Find instance entity records, with where conditions and automatically decide if order, limit and offset should be applied.
   * 
   * @param entity instance entity
   * @param searchParameters where conditions in a limited format
   * @param expectedDataSize expected data size to set offset and fetch size automatically
   * @return records that match criteria
   * @throws NmeException
   */
  INmeDisposableIterable<INmeHistoryInstanceRecord> findInstanceRecords(INmeHistoryInstanceEntity entity, NmeSearchParameters searchParameters,
      ExpectedDataSize expectedDataSize) throws NmeException;

  /**
   * Find instance entity records, with setting of order, limit and offset.
   * 
   * @param entity instance entity
   * @param searchParameters where conditions in a limited format
   * @param offset offset
   * @param limit limit
   * @param orderDefinition order conditions in a limited format
   * @return records that match criteria, ordered and limited
   * @throws NmeException
   */
  INmeDisposableIterable<INmeHistoryInstanceRecord> findInstanceRecords(INmeHistoryInstanceEntity entity, NmeSearchParameters searchParameters,
      long offset, int limit, NmeOrderDefinition orderDefinition) throws NmeException;

  /**
   * Find master entity records, with where conditions and automatically decide if order, limit and offset should be applied.
   * 
   * @param entity master entity
   * @param searchParameters where conditions in a limited format
   * @param expectedDataSize expected data size to set offset and fetch size automatically
   * @return records that match criteria
   * @throws NmeException
   */
  INmeDisposableIterable<INmeHistoryMasterRecord> findMasterRecords(INmeHistoryMasterEntity entity, NmeSearchParameters searchParameters,
      ExpectedDataSize expectedDataSize) throws NmeException;

  /**
   * Find master entity records, with setting of order, limit and offset.
   * 
   * @param entity master entity
   * @param searchParameters where conditions in a limited format
   * @param offset offset
   * @param limit limit
   * @param orderDefinition order conditions in a limited format
   * @return records that match criteria, ordered and limited
   * @throws NmeException
   */
  INmeDisposableIterable<INmeHistoryMasterRecord> findMasterRecords(INmeHistoryMasterEntity entity, NmeSearchParameters searchParameters,
      long offset, int limit, NmeOrderDefinition orderDefinition) throws NmeException;
}
