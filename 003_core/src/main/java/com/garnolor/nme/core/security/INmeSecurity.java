/*
 * Declares the security checks run around engine work. The action methods check a batch run, a
 * service call, or an entity read or write, and may throw NmeSecurityException. The read and write
 * sessions they return then check single records within that entity.
 */
package com.garnolor.nme.core.security;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.nme.core.batch.INmeBatchOperation;
import com.garnolor.nme.core.exec.NmeTaskMetadata;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;
import com.garnolor.nme.core.model.trans.INmeRecordBase;
import com.garnolor.nme.core.services.INmeService;

public interface INmeSecurity {

  /**
   * Takes the transaction or entity to wrap along with the request info or identity whose rights
   * apply to it.
   */
  INmeOnlineTransaction secureTransaction(INmeOnlineTransaction decorated, INmeServiceRequestInfo requestInfo);

  INmeMasterEntity secureEntity(INmeMasterEntity decorated, IIdentity identity);

  INmeInstanceEntity secureEntity(INmeInstanceEntity decorated, IIdentity identity);

  void actionRunBatch(INmeBatchOperation operation, NmeTaskMetadata taskMetadata) throws NmeSecurityException;

  void actionCallService(INmeServiceRequestInfo requestInfo, INmeService service) throws NmeSecurityException;

  /**
   * The returned session exposes the entity's read restrictions and checks each record read
   * through it.
   */
  INmeSecurityReadSession actionReadEntity(INmeServiceRequestInfo requestInfo, INmeEntityBase entity) throws NmeSecurityException;

  INmeSecurityWriteSession actionWriteEntity(INmeServiceRequestInfo requestInfo, INmeInstanceEntity entity) throws NmeSecurityException;

  /**
   * Unlike the instance-entity overload, this master-entity overload declares no
   * NmeSecurityException.
   */
  INmeSecurityWriteSession actionWriteEntity(INmeServiceRequestInfo requestInfo, INmeMasterEntity entity);

  public interface INmeSecurityReadSession {

    INmeSecurityReadRestrictions getRestrictions();

    void actionReadRecord(INmeRecordBase record) throws NmeSecurityException;
  }

  public interface INmeSecurityWriteSession {

    void actionWriteRecord(INmeBatchInstanceRecord record) throws NmeSecurityException;
  }
}
