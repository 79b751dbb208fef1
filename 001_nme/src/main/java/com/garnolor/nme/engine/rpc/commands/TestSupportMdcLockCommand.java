/*
 * Console command that passes a lock name, given as the first argument, to the service's
 * testSupportLock call. It returns 18 when no MDC service is found, 17 with a logged notice when
 * no name is given, and 0 once the remote call returns. A RemoteException from the call propagates
 * to the caller.
 */
package com.garnolor.nme.engine.rpc.commands;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.communication.rpc.common.IRpcConnection;
import com.garnolor.dqc.server.bin.IOnlineCtlCommand;
import com.garnolor.nme.engine.rpc.IRemoteMdcService;

import java.rmi.RemoteException;

public class TestSupportMdcLockCommand implements IOnlineCtlCommand {
    private final IMessageResources res;

    public TestSupportMdcLockCommand(IMessageResources res) {
        this.res = res;
    }

    @Override
    public String getName() {
        return "testSupportLock";
    }

    @Override
    public String getArgumentHint() {
        // No hint is offered, but testSupportLock below still requires a first argument.
        return null;
    }

    @Override
    public String getUsage() {
        return "nme.console.testSupportLock.usage";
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
        return testSupportLock(logger, svc, args);
    }

    /**
     * The argument count is checked before the remote call, so an empty args array never reaches
     * the service.
     */
    private int testSupportLock(ILogger logger, IRemoteMdcService svc, String[] args) throws RemoteException {
        if (args.length < 1) {
            logger.info("Missing name of lock to lock");
            return 17;
        }

        // Only args[0] is sent; any further arguments are ignored.
        svc.testSupportLock(args[0]);
        return 0;
    }
}
