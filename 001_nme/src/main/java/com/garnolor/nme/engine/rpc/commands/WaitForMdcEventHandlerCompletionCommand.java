/*
 * Console command that blocks until the MDC service reports that no event handler is running,
 * polling once per second. It takes no arguments and has no timeout. It returns 18 when no service
 * is found, 16 if the waiting thread is interrupted and 0 once the service reports idle. A
 * RemoteException from any poll ends the wait by propagating to the caller.
 */
package com.garnolor.nme.engine.rpc.commands;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.communication.rpc.common.IRpcConnection;
import com.garnolor.dqc.server.bin.IOnlineCtlCommand;
import com.garnolor.nme.engine.rpc.IRemoteMdcService;

import java.rmi.RemoteException;

public class WaitForMdcEventHandlerCompletionCommand implements IOnlineCtlCommand {
    private final IMessageResources res;

    public WaitForMdcEventHandlerCompletionCommand(IMessageResources res) {
        this.res = res;
    }

    @Override
    public String getName() {
        return "waitForMdcEventHandlerCompletion";
    }

    @Override
    public String getArgumentHint() {
        return null;
    }

    @Override
    public String getUsage() {
        return "nme.console.waitForMdcEventHandlerCompletion.usage";
    }

    @Override
    public String getCategory() {
        return "nme.console.category.mdcCommands";
    }

    @Override
    public int execute(ILogger logger, IRpcConnection connection, String[] args) throws RemoteException {
        IRemoteMdcService svc = connection.lookup(IRemoteMdcService.class);
        if (svc == null) {
            logger.fatal(res.getMessage("nme.console.mdcServiceNotFound"));
            return 18;
        }

        // The check runs before the first sleep, so an idle service returns 0 at once without
        // waiting.
        while (svc.isSomeEventHandlerRunning()) {
            // wait a second and check again
            try {
                // Each iteration waits one second and then makes one remote call.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // Interruption ends the wait with exit code 16 instead of continuing to poll.
                logger.warn(res.getMessage("nme.console.waitForMdcEventHandlerCompletion.interrupted"));
                return 16;
            }
        }
        return 0;
    }
}
