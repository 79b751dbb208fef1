/*
 * Console command that starts an MDC operation by type id and returns without waiting for it.
 * startOperation parses the arguments into name/value pairs, calls runOperation and logs the
 * instance id the service returns. ExecuteMdcOperationCommand reuses startOperation and then polls
 * that id. execute returns 18 when the MDC service is missing and 0 once the operation has
 * started, while malformed arguments raise IllegalCommandSyntaxException.
 */
package com.garnolor.nme.engine.rpc.commands;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.communication.rpc.common.IRpcConnection;
import com.garnolor.dqc.server.bin.IOnlineCtlCommand;
import com.garnolor.dqc.server.bin.IllegalCommandSyntaxException;
import com.garnolor.nme.engine.rpc.IRemoteMdcService;
import com.garnolor.nme.engine.rpc.RpcMdcServiceException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts MDC operation.
 * Supplied arguments are used as operation parameters.
 */
public class StartMdcOperationCommand implements IOnlineCtlCommand {
    /**
     * Zero-length prototype passed to List.toArray, which uses it to allocate a String[][] of the
     * needed size.
     */
    private static final String[][] EMPTY_PARAMS = new String[0][];

    /**
     * Protected, so ExecuteMdcOperationCommand can resolve its own messages.
     */
    protected final IMessageResources res;

    public StartMdcOperationCommand(IMessageResources res) {
        this.res = res;
    }

    @Override
    public String getName() {
        return "startMdcOperation";
    }

    @Override
    public String getArgumentHint() {
        return "typeId [param=value ...]";
    }

    @Override
    public String getUsage() {
        return "nme.console.startMdcOperation.usage";
    }

    @Override
    public String getCategory() {
        return "nme.console.category.mdcCommands";
    }

    @Override
    public int execute(ILogger logger, IRpcConnection connection, String[] args) throws IllegalCommandSyntaxException, RemoteException {
        IRemoteMdcService svc = connection.lookup(IRemoteMdcService.class);
        if (svc == null) {
            logger.fatal(res.getMessage("nme.console.mdcServiceNotFound"));
            return 18;
        }
        startOperation(logger, svc, args);
        return 0;
    }

    /**
     * Returns the instance id assigned by the service. For example, the arguments myType and " b
     * =x=y" send the type myType with the single pair [b, x=y].
     */
    protected long startOperation(ILogger logger, IRemoteMdcService svc, String[] args) throws IllegalCommandSyntaxException, RpcMdcServiceException, RemoteException {
        if (args.length < 1) {
            throw new IllegalCommandSyntaxException(res.getMessage("nme.console.startMdcOperation.noOperationName"));
        }
        String opName = args[0];

        // parse parameters
        List<String[]> params = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            // The split is at the first '=', so a value may itself contain '='. The name is
            // trimmed, but the value keeps its spaces.
            int index = args[i].indexOf('=');
            // An argument without '=' is rejected and fails the whole command before anything is
            // sent to the service.
            if (index == -1) {
                throw new IllegalCommandSyntaxException(res.getMessage("nme.console.startMdcOperation.missingParam"));
            }

            String name = args[i].substring(0, index).trim();
            if (name == null) {
                throw new IllegalCommandSyntaxException(res.getMessage("nme.console.startMdcOperation.emptyParamName"));
            }

            String value = args[i].substring(index + 1);
            if (value == null) {
                throw new IllegalCommandSyntaxException(res.getMessage("nme.console.startMdcOperation.emptyParamValue"));
            }

            params.add(new String[]{name, value});
        }

        // The pairs keep argument order; when only a type id is given, an empty array is sent.
        long operationInstanceId = svc.runOperation(opName, params.toArray(EMPTY_PARAMS));
        logger.info(res.getMessage("nme.console.startMdcOperation.started", opName, operationInstanceId));

        return operationInstanceId;
    }
}
