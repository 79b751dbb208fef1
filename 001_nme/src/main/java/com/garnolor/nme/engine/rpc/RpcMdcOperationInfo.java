package com.garnolor.nme.engine.rpc;

/**
 * Contains information about batch operation.
 */
public class RpcMdcOperationInfo {

  private String typeId;
  private String operationName;
  private String displayName;

  /**
   * Leaves all three fields null until the setters fill them.
   */
  public RpcMdcOperationInfo() {}

  /**
   * Creates information about batch operation.
   *
   * @param typeId id of batch operation
   * @param operationName name of batch operation
   * @param displayName name of batch operation to display
   */
  public RpcMdcOperationInfo(String typeId, String operationName, String displayName) {
    // Values are stored as given, without null checks; displayName is only the text shown for the
    // operation.
    this.typeId = typeId;
    this.operationName = operationName;
    this.displayName = displayName;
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
   * @return name of batch operation to display
   */
  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }
}
