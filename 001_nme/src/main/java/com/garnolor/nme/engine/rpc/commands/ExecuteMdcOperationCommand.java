/*
 * Starts an MDC operation through the inherited start logic and then polls the remote service once
 * per second until the operation reaches a final status. StartMdcOperationCommand.startOperation
 * parses the arguments, launches the operation and returns the instance id, which the polling loop
 * then queries. The exit code separates the outcomes: 0 for FINISHED_OK, 17 when the instance
 * disappears or ends ABORTED or FINISHED_FAILURE, 16 when the wait is interrupted, and 18 when no
 * MDC service is found on the connection.
 */
package com.garnolor.nme.engine.rpc.commands;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.communication.rpc.common.IRpcConnection;
import com.garnolor.dqc.server.bin.IllegalCommandSyntaxException;
import com.garnolor.nme.core.exec.NmeTaskProcessStatus;
import com.garnolor.nme.engine.rpc.IRemoteMdcService;
import com.garnolor.nme.engine.rpc.RpcMdcOperationInstanceInfo;

import java.rmi.RemoteException;

/**
 * Executes MDC operation and waits until its completion.
 */
public class ExecuteMdcOperationCommand extends StartMdcOperationCommand {
    public ExecuteMdcOperationCommand(IMessageResources res) {
        super(res);
    }

    @Override
    public String getName() {
        return "executeMdcOperation";
    }

    @Override
    public String getUsage() {
        return "nme.console.executeMdcOperation.usage";
    }

    @Override
    public int execute(ILogger logger, IRpcConnection connection, String[] args) throws RemoteException, IllegalCommandSyntaxException {
        IRemoteMdcService svc = connection.lookup(IRemoteMdcService.class);
        if (svc == null) {
            logger.fatal(res.getMessage("nme.console.mdcServiceNotFound"));
            return 18;
        }
        return executeMdcOperation(logger, svc, args, connection);
    }

    private int executeMdcOperation(ILogger logger, IRemoteMdcService svc, String[] args, IRpcConnection connection) throws IllegalCommandSyntaxException, RemoteException {
        long operationId = startOperation(logger, svc, args);
        NmeTaskProcessStatus status;
        // There is no timeout. The loop ends only on a terminal status, a missing instance or an
        // interruption; any other status sleeps and polls again.
        while (true) {
            RpcMdcOperationInstanceInfo opInfo = svc.getOperationInfo(operationId);
            // A null info means the service no longer knows this instance id, so the result is
            // reported with exit code 17, the same as a failure.
            if (opInfo == null) {
                logger.info(res.getMessage("nme.console.executeMdcOperation.operation_notFound", args[0]));
                return 17;
            }
            status = opInfo.getOperationStatus();
            if (status == NmeTaskProcessStatus.FINISHED_OK) {
                logger.info(res.getMessage("nme.console.executeMdcOperation.finished_ok", args[0]));
                return 0;
            } else if (status == NmeTaskProcessStatus.ABORTED || status == NmeTaskProcessStatus.FINISHED_FAILURE) {
                // ABORTED and FINISHED_FAILURE leave the loop so that the final status can be
                // named in the error message after it.
                break;
            }

            // wait a second and check again
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                logger.warn(res.getMessage("nme.console.executeMdcOperation.interrupted"));
                // Interruption ends only the wait; no call is made to the service to stop the
                // operation.
                return 16;
            }
        }

        logger.info(res.getMessage("nme.console.executeMdcOperation.finished_error", args[0], status));
        return 17;
    }
}
