/*
 * Console command that forwards a persistence management request to the MDC service. The first
 * argument names the operation, and the whole argument array is passed along with it. The command
 * checks only that a name is present; which names are accepted is decided by the service. It
 * returns 18 without a service, 17 without a name and 0 once the call returns.
 */
package com.garnolor.nme.engine.rpc.commands;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.communication.rpc.common.IRpcConnection;
import com.garnolor.dqc.server.bin.IOnlineCtlCommand;
import com.garnolor.nme.engine.rpc.IRemoteMdcService;

/**
 * Manages MDC persistence. The first argument names the management operation.
 */
public class ManageMdcPersistenceCommand implements IOnlineCtlCommand {
    private final IMessageResources res;

    public ManageMdcPersistenceCommand(IMessageResources res) {
        this.res = res;
    }

    @Override
    public String getName() {
        return "manageMdcPersistence";
    }

    @Override
    public String getArgumentHint() {
        // The hint lists some operation names, and the trailing ellipsis shows that the list is
        // open.
        return "[createIndices|dropIndices|triggerLtc|...]";
    }

    @Override
    public String getUsage() {
        return "nme.console.manageMdcPersistence.usage";
    }

    @Override
    public String getCategory() {
        return "nme.console.category.mdcCommands";
    }

    @Override
    public int execute(ILogger logger, IRpcConnection connection, String[] args) throws Exception {
        IRemoteMdcService svc = connection.lookup(IRemoteMdcService.class);
        if (svc == null) {
            logger.fatal(res.getMessage("nme.console.mdcServiceNotFound"));
            return 18;
        }
        // Unlike the start commands, a missing name is logged with a literal message and returns
        // exit code 17 rather than being thrown as a syntax error.
        if (args.length < 1) {
            logger.info("Missing name of operation");
            return 17;
        }

        // args[0] is sent twice, once as the name and once as the first element of the full array,
        // so the service sees the name at index 0 of the parameters.
        svc.manageMdcPersistence(args[0], args);
        return 0;
    }
}
