/*
 * Console command that triggers the MDC routine purge on the remote service and passes every
 * argument through unchanged. It returns 18 when no MDC service is found and 0 once the call
 * returns; a RemoteException from the service propagates to the caller.
 */
package com.garnolor.nme.engine.rpc.commands;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.communication.rpc.common.IRpcConnection;
import com.garnolor.dqc.server.bin.IOnlineCtlCommand;
import com.garnolor.nme.engine.rpc.IRemoteMdcService;

import java.rmi.RemoteException;

/**
 * Runs the MDC routine purge.
 */
public class RunMdcRoutinePurge implements IOnlineCtlCommand {
    /**
     * Protected, so subclasses can reach the same message resources.
     */
    protected final IMessageResources res;

    public RunMdcRoutinePurge(IMessageResources res) {
        this.res = res;
    }

    @Override
    public String getName() {
        return "runMdcRoutinePurge";
    }

    @Override
    public String getArgumentHint() {
        // Arguments are optional; the whole array, possibly empty, goes to runPurge.
        return "[ignoredIncrementalExport ...]";
    }

    @Override
    public String getUsage() {
        return "nme.console.runMdcRoutinePurge.usage";
    }

    @Override
    public String getCategory() {
        return "nme.console.category.mdcCommands";
    }

    @Override
    public int execute(ILogger logger, IRpcConnection connection, String[] args) throws RemoteException {
        final IRemoteMdcService svc = connection.lookup(IRemoteMdcService.class);
        if (svc == null) {
            logger.fatal(res.getMessage("nme.console.mdcServiceNotFound"));
            return 18;
        }
        // No argument checks happen here, so an empty array is sent as it is.
        svc.runPurge(args);
        return 0;
    }
}
