package com.garnolor.nme.engine.rpc;

import java.rmi.RemoteException;

/**
 * Remote control interface for batch operations, stream consumers, purge, persistence commands and
 * test-support locks.
 */
public interface IRemoteMdcService {

  /**
   * @return list of all batch load operations
   */
  RpcMdcOperationInfo[] listLoadOperations();

  /**
   * @return list of all batch export operations
   */
  RpcMdcOperationInfo[] listExportOperations();

  /**
   * @return list of all active operations
   */
  RpcMdcOperationInstanceInfo[] listRunningOperations();

  /**
   * @param typeId batch operation type id
   * @return list of all running or waiting operations for batch operation type id
   */
  RpcMdcOperationInstanceInfo[] listRunningOperationsById(String typeId);

  /**
   * Start an batch operation
   *
   * @param operationId id of operation to execute
   * @param params list of parameters in format {parameter name, parameter value}
   * @return id of the started operation
   */
  long runOperation(String operationId, String[][] params) throws RpcMdcServiceException, RemoteException;

  /**
   * Return info of the given operation.
   *
   * @param taskId Id of the operation on which the info is required
   * @return Info about operation or null if operation does not exist.
   */
  RpcMdcOperationInstanceInfo getOperationInfo(long taskId);

  /**
   * Check whether there is some event handler running.
   *
   * @return true if some event handler is running
   * @throws RpcMdcServiceException if there was an error while getting the information
   */
  boolean isSomeEventHandlerRunning() throws RpcMdcServiceException;

  /**
   * Run purge, ignoring the given incremental exports.
   *
   * @param ignoredIncrementalExports names of incremental exports to ignore
   */
  void runPurge(String[] ignoredIncrementalExports) throws RpcMdcServiceException;

  /**
   * Starts stream consumer.
   *
   * @param name name of the consumer
   * @exception RpcMdcServiceException exception while starting stream consumer
   */
  void startStreamConsumer(String name) throws RemoteException;

  /**
   * Stops stream consumer.
   *
   * @param name name of the consumer
   * @exception RpcMdcServiceException exception while stopping stream consumer
   */
  void stopStreamConsumer(String name) throws RemoteException;

  /**
   * Passes commandId and args to the persistence layer's online control command; any failure is
   * reported as RpcMdcServiceException.
   */
  void manageMdcPersistence(String commandId, String[] args) throws RpcMdcServiceException;

  /**
   * Creates given test support lock
   *
   * @param lockName test support lock name
   * @exception RpcMdcServiceException exception while locking
   */
  void testSupportLock(String lockName) throws RpcMdcServiceException;

  /**
   * Releases given test support lock
   *
   * @param lockName test support lock name
   * @exception RpcMdcServiceException exception while releasing
   */
  void testSupportFree(String lockName) throws RpcMdcServiceException;
}
