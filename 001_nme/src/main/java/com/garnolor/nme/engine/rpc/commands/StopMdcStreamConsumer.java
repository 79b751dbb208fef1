/*
 * Console command that asks the MDC service to stop the stream consumer named by the first
 * argument, with the same checks and exit codes as the start command. The service lookup comes
 * before the argument check, so 18 is returned for a missing service whatever the arguments are. A
 * missing name throws IllegalCommandSyntaxException, and success returns 0.
 */
package com.garnolor.nme.engine.rpc.commands;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.communication.rpc.common.IRpcConnection;
import com.garnolor.dqc.server.bin.IOnlineCtlCommand;
import com.garnolor.dqc.server.bin.IllegalCommandSyntaxException;
import com.garnolor.nme.engine.rpc.IRemoteMdcService;

import java.rmi.RemoteException;

public class StopMdcStreamConsumer implements IOnlineCtlCommand {
    private final IMessageResources res;

    public StopMdcStreamConsumer(IMessageResources res) {
        this.res = res;
    }

    @Override
    public String getName() {
        return "stopMdcStreamConsumer";
    }

    @Override
    public String getArgumentHint() {
        return "consumerName";
    }

    @Override
    public String getUsage() {
        return "nme.console.stopMdcStreamConsumer.usage";
    }

    @Override
    public String getCategory() {
        return "nme.console.category.mdcCommands";
    }

    @Override
    public int execute(ILogger logger, IRpcConnection connection, String[] args) throws RemoteException, IllegalCommandSyntaxException {
        final IRemoteMdcService svc = connection.lookup(IRemoteMdcService.class);
        if (svc == null) {
            logger.fatal(res.getMessage("nme.console.mdcServiceNotFound"));
            return 18;
        }

        if (args.length < 1) {
            // A missing name is thrown as a syntax error instead of being turned into an exit
            // code.
            throw new IllegalCommandSyntaxException(res.getMessage("nme.console.startMdcStreamConsumer.noConsumerName"));
        }
        // Any arguments after the first are ignored.
        svc.stopStreamConsumer(args[0] /* consumerName */);
        return 0;
    }
}
