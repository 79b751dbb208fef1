package com.garnolor.nme.engine.rpc;

import com.garnolor.nme.core.exec.NmeTaskProcessStatus;

/**
 * Contains information about batch operation instance.
 */
public class RpcMdcOperationInstanceInfo {

  /**
   * Instance id as assigned by the task executor, distinct from typeId, which identifies the
   * operation definition.
   */
  private long operationId;
  private String typeId;
  private String operationName;
  private NmeTaskProcessStatus operationStatus;

  /**
   * A no-argument constructor and setters are kept alongside the full constructor, so an instance
   * can be filled in field by field.
   */
  public RpcMdcOperationInstanceInfo() {}

  /**
   * Creates information about batch operation instance.
   *
   * @param operationId id of batch operation instance
   * @param typeId id of batch operation
   * @param operationName name of batch operation
   * @param operationStatus status of batch operation
   */
  public RpcMdcOperationInstanceInfo(
      long operationId,
      String typeId,
      String operationName,
      NmeTaskProcessStatus operationStatus) {
    this.operationId = operationId;
    this.typeId = typeId;
    this.operationName = operationName;
    this.operationStatus = operationStatus;
  }

  /**
   * @return id of batch operation instance
   */
  public long getOperationId() {
    return operationId;
  }

  public void setOperationId(long operationId) {
    this.operationId = operationId;
  }

  /**
   * @return id of batch operation
   */
  public String getTypeId() {
    return typeId;
  }

  public void setTypeId(String typeId) {
    this.typeId = typeId;
  }

  /**
   * @return name of batch operation
   */
  public String getOperationName() {
    return operationName;
  }

  public void setOperationName(String operationName) {
    this.operationName = operationName;
  }

  /**
   * @return status of batch operation
   */
  public NmeTaskProcessStatus getOperationStatus() {
    return operationStatus;
  }

  public void setOperationStatus(NmeTaskProcessStatus operationStatus) {
    this.operationStatus = operationStatus;
  }
}
