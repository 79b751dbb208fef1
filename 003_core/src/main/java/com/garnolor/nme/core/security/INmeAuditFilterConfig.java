package com.garnolor.nme.core.security;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.batch.INmeBatchInterface;
import com.garnolor.nme.core.batch.INmeBatchOperation;
import com.garnolor.nme.core.exec.NmeTaskMetadata;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.trans.INmeRecordBase;
import com.garnolor.nme.core.services.INmeService;
import com.garnolor.nme.core.services.INmeServiceExecutor;

/**
 * Configuration of an audit filter, instantiates filters.
 */
public interface INmeAuditFilterConfig {

  /**
   * Instantiate an audit filter.
   *
   * @param dataModel data model
   * @param batchInterface batch interface
   * @param serviceExecutor service executor
   * @param configContext config context
   * @return filter instance
   * @throws NmeConfigException
   */
  INmeAuditFilter createFilter(INmeDataModel dataModel, INmeBatchInterface batchInterface, INmeServiceExecutor serviceExecutor,
      INmeConfigContext configContext) throws NmeConfigException;

  /**
   * Audit filter determining what should be audited and what not.
   */
  public interface INmeAuditFilter {

    /**
     * Determines whether a batch operation should be audited.
     *
     * @param identity user who runs the batch
     * @param operation operation to be run as batch
     * @param taskMetadata task metadata
     * @return true if the batch operation should be audited
     */
    boolean shouldAuditRunBatch(IIdentity identity, INmeBatchOperation operation, NmeTaskMetadata taskMetadata);

    /**
     * Determines whether a service call should be audited.
     *
     * @param identity user who calls the service
     * @param service service to be called
     * @return true if the service should be audited
     */
    boolean shouldAuditCallService(IIdentity identity, INmeService service);

    /**
     * Determines whether a record read should be audited.
     *
     * @param identity user who reads
     * @param record record to be read
     * @return true if the read should be audited
     */
    boolean shouldAuditReadRecord(IIdentity identity, INmeRecordBase record);

    /**
     * Determines whether a record write should be audited.
     *
     * @param identity user who writes
     * @param record record to be written
     * @return true if the write should be audited
     */
    boolean shouldAuditWriteRecord(IIdentity identity, INmeBatchInstanceRecord record);
  }
}
