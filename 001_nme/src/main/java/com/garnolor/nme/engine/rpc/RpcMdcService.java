/*
 * Serves the remote MDC interface by turning each call into a call on the engine, the persistence
 * set or a component service. It lists batch load and export operation types and active tasks, and
 * starts batch operations tagged with the caller's identity and remote address. It also reports
 * the state of one task, checks for busy event handlers, runs purge, starts and stops stream
 * consumers, forwards persistence control commands and takes or frees test-support locks. Failures
 * reach the caller as RpcMdcServiceException, a RemoteException, and several paths log them as
 * fatal before rethrowing. The class keeps no state beyond the references given to its
 * constructor.
 */
package com.garnolor.nme.engine.rpc;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.dqc.communication.rpc.common.InvocationContext;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.INmeEngine;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.batch.INmeBatchExportOperation;
import com.garnolor.nme.core.batch.INmeBatchOperation;
import com.garnolor.nme.core.events.INmeEventHandlerMonitoring;
import com.garnolor.nme.core.exec.INmeTaskHandle;
import com.garnolor.nme.core.exec.NmeTaskProcessStatus;
import com.garnolor.nme.core.exec.NmeTaskSource;
import com.garnolor.nme.core.persistence.INmePersistenceSet;
import com.garnolor.nme.core.stream.INmeStreamConsumer;
import com.garnolor.nme.core.test.INmeTestSupportLockHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class RpcMdcService implements IRemoteMdcService {

  private final INmeEngine engine;
  private final INmePersistenceSet persistenceSet;
  private final ILogger logger;
  private final INmeConfigContext ctx;

  public RpcMdcService(INmeEngine engine, INmePersistenceSet persistenceSet, ILogger logger, INmeConfigContext ctx) {
    this.engine = engine;
    this.persistenceSet = persistenceSet;
    this.logger = logger;
    this.ctx = ctx;
  }

  @Override
  public RpcMdcOperationInfo[] listLoadOperations() {
    List<RpcMdcOperationInfo> ops = new ArrayList<>();
    for (INmeBatchOperation op : engine.getBatchInterface().getLoadOperations()) {
      // op.getName() fills both the second and third constructor arguments.
      ops.add(new RpcMdcOperationInfo(op.getTypeId(), op.getName(), op.getName()));
    }
    return ops.toArray(new RpcMdcOperationInfo[ops.size()]);
  }

  @Override
  public RpcMdcOperationInfo[] listExportOperations() {
    List<RpcMdcOperationInfo> ops = new ArrayList<>();
    for (INmeBatchExportOperation op : engine.getBatchInterface().getExportOperations()) {
      ops.add(new RpcMdcOperationInfo(op.getTypeId(), op.getName(), op.getName()));
    }
    return ops.toArray(new RpcMdcOperationInfo[ops.size()]);
  }

  @Override
  public RpcMdcOperationInstanceInfo[] listRunningOperations() {
    List<RpcMdcOperationInstanceInfo> operations = new ArrayList<>();

    // Every active task is listed whatever its status, unlike listRunningOperationsById, which
    // keeps only RUNNING and WAITING tasks.
    for (INmeTaskHandle taskHandle : engine.getTaskExecutor().getActiveTasks()) {
      operations.add(new RpcMdcOperationInstanceInfo(taskHandle.getId(), taskHandle.getTypeId(),
          taskHandle.getName(), taskHandle.getStatus()));
    }
    return operations.toArray(new RpcMdcOperationInstanceInfo[operations.size()]);
  }

  @Override
  public RpcMdcOperationInstanceInfo[] listRunningOperationsById(String typeId) {
    List<RpcMdcOperationInstanceInfo> operations = new ArrayList<>();

    for (INmeTaskHandle taskHandle : engine.getTaskExecutor().getActiveTasks()) {
      if (filterTask(taskHandle, typeId)) {
        operations.add(new RpcMdcOperationInstanceInfo(taskHandle.getId(), taskHandle.getTypeId(),
            taskHandle.getName(), taskHandle.getStatus()));
      }
    }
    return operations.toArray(new RpcMdcOperationInstanceInfo[operations.size()]);
  }

  @Override
  public long runOperation(String typeId, final String[][] params) throws RpcMdcServiceException {
    Map<String, String> paramMap = new HashMap<>();
    // Each row is read as {name, value}, using only its first two entries; a later row with the
    // same name overwrites an earlier one, so {{"a","1"},{"a","2"}} yields a=2.
    for (String[] param : params) {
      paramMap.put(param[0], param[1]);
    }
    INmeBatchOperation op = engine.getBatchInterface().getOperationById(typeId);
    try {
      // The unknown-id exception is not an NmeException, so the catch below neither logs nor
      // rewraps it.
      if (op == null) {
        throw new RpcMdcServiceException(
            "There is no such batch operation: '" + typeId + "'");
      }
      // Identity and remote address come from the current RPC invocation's connection and are
      // stored on a task source marked "command_line".
      IIdentity identity = InvocationContext.getCurrentConnection().getIdentity();
      NmeTaskSource taskSource = new NmeTaskSource("command_line", identity);
      taskSource.setAttribute(
          "REMOTE_ADDRESS",
          InvocationContext.getCurrentConnection().getRemoteAddress().toString());
      INmeTaskHandle taskHandle = op.invoke(paramMap, taskSource);
      // Only the task id goes back; the caller can pass it to getOperationInfo to follow the task.
      return taskHandle.getId();
    } catch (NmeException e) {
      // Engine failures are logged and then rethrown with the original exception kept as the
      // cause.
      logger.fatal("Cannot execute batch operation '" + typeId + "': " + e.getMessage(), e);
      throw new RpcMdcServiceException(
          "Cannot execute batch operation '" + typeId + "': " + e.getMessage(), e);
    }
  }

  @Override
  public RpcMdcOperationInstanceInfo getOperationInfo(long taskId) {
    INmeTaskHandle taskHandle = engine.getTaskExecutor().getTaskById(taskId);

    // An unknown id gives null rather than an exception, as the interface documents.
    if (taskHandle == null) {
      return null;
    } else {
      return new RpcMdcOperationInstanceInfo(taskHandle.getId(), taskHandle.getTypeId(),
          taskHandle.getName(), taskHandle.getStatus());
    }
  }

  /**
   * True only for a RUNNING or WAITING task whose type id matches ignoring case, so "load_x"
   * matches "LOAD_X".
   */
  private boolean filterTask(INmeTaskHandle taskHandle, String typeId) {
    NmeTaskProcessStatus status = taskHandle.getStatus();
    if ((status != NmeTaskProcessStatus.RUNNING && status != NmeTaskProcessStatus.WAITING)) {
      return false;
    }
    return typeId.equalsIgnoreCase(taskHandle.getTypeId());
  }

  @Override
  public boolean isSomeEventHandlerRunning() throws RpcMdcServiceException {
    try {
      List<INmeEventHandlerMonitoring.INmeEventHandlerMonitor> monitors = engine.getDataModel()
          .getEventHandlerMonitoring().getMonitors();
      for (INmeEventHandlerMonitoring.INmeEventHandlerMonitor m : monitors) {
        // Returns true at the first monitor that has any task; if no monitor has one, it returns
        // false.
        if (!m.getTasks().isEmpty()) {
          return true;
        }
      }
      return false;
    } catch (Exception e) {
      throw new RpcMdcServiceException("Cannot get running event handlers: " + e.getMessage(), e);
    }
  }

  @Override
  public void runPurge(String[] ignoredIncrementalExports) throws RpcMdcServiceException {
    // Collecting into a set drops duplicate export names before purge runs.
    Set<String> ignored = Arrays.stream(ignoredIncrementalExports).collect(Collectors.toSet());
    try {
      engine.getPurger().purge(ignored);
    } catch (NmeException e) {
      throw new RpcMdcServiceException("Cannot execute purge: " + e.getMessage(), e);
    }
  }

  @Override
  public void startStreamConsumer(String name) throws RpcMdcServiceException {
    INmeStreamConsumer consumer = engine.getStreamInterface().getConsumerByName(name);
    // A missing consumer fails without a log entry, while a start failure is logged as fatal and
    // rethrown.
    if (consumer != null) {
      try {
        consumer.start();
      } catch (NmeException e) {
        logger.fatal("Cannot start consumer '" + name + "': " + e.getMessage(), e);
        throw new RpcMdcServiceException(
            "Cannot start consumer '" + name + "': " + e.getMessage(), e);
      }
    }
    else {
      throw new RpcMdcServiceException(
          "There is no such consumer: '" + name + "'");
    }
  }

  @Override
  public void stopStreamConsumer(String name) throws RpcMdcServiceException {
    INmeStreamConsumer consumer = engine.getStreamInterface().getConsumerByName(name);
    // Same handling as start: an unknown name fails without logging, and an NmeException is logged
    // and wrapped.
    if (consumer != null) {
      try {
        consumer.stop();
      } catch (NmeException e) {
        logger.fatal("Cannot stop consumer '" + name + "': " + e.getMessage(), e);
        throw new RpcMdcServiceException(
            "Cannot stop consumer '" + name + "': " + e.getMessage(), e);
      }
    }
    else {
      throw new RpcMdcServiceException(
          "There is no such consumer: '" + name + "'");
    }
  }

  @Override
  public void manageMdcPersistence(String commandId, String[] args) throws RpcMdcServiceException {
    try {
      // The command runs with this service's logger, and any exception it throws is logged and
      // wrapped.
      persistenceSet.executeOnlineCtlCommand(commandId, args, logger);
    } catch (Exception e) {
      logger.fatal("Cannot execute " + commandId + ": " + e.getMessage(), e);
      throw new RpcMdcServiceException("Cannot execute " + commandId + ": " + e.getMessage(), e);
    }
  }

  @Override
  public void testSupportLock(String lockName) throws RpcMdcServiceException {
    // The lock holder is looked up on every call; if that component service is not registered, the
    // call fails instead of locking.
    INmeTestSupportLockHolder lh = ctx.getComponentService(INmeTestSupportLockHolder.class);
    if (lh != null) {
      lh.lock(lockName);
    } else {
      throw new RpcMdcServiceException("INmeTestSupportLockHolder not found");
    }
  }

  @Override
  public void testSupportFree(String lockName) throws RpcMdcServiceException {
    // Same lookup as testSupportLock; without a registered holder, nothing is freed.
    INmeTestSupportLockHolder lh = ctx.getComponentService(INmeTestSupportLockHolder.class);
    if (lh != null) {
      lh.free(lockName);
    } else {
      throw new RpcMdcServiceException("INmeTestSupportLockHolder not found");
    }
  }
}
