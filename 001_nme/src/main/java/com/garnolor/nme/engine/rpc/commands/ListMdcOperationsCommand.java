/*
 * Console command that prints the operation type ids the MDC service offers, in two sections: load
 * plans first, then export plans. It takes no arguments and writes straight to standard output
 * rather than to the logger. It returns 18 when no MDC service is found on the connection, and 0
 * otherwise.
 */
package com.garnolor.nme.engine.rpc.commands;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.communication.rpc.common.IRpcConnection;
import com.garnolor.dqc.server.bin.IOnlineCtlCommand;
import com.garnolor.nme.engine.rpc.IRemoteMdcService;
import com.garnolor.nme.engine.rpc.RpcMdcOperationInfo;

/**
 * Lists registered MDC operations.
 */
public class ListMdcOperationsCommand implements IOnlineCtlCommand {
    /**
     * Resolves the message keys used for headings and errors; getUsage and getCategory return the
     * keys themselves, not resolved text.
     */
    private final IMessageResources res;

    public ListMdcOperationsCommand(IMessageResources res) {
        this.res = res;
    }

    @Override
    public String getName() {
        return "listMdcOperations";
    }

    @Override
    public String getArgumentHint() {
        // A null hint signals that the command takes no arguments; any arguments given are
        // ignored.
        return null;
    }

    @Override
    public String getUsage() {
        return "nme.console.listMdcOperations.usage";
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
        listMdcOperations(svc);
        return 0;
    }

    /**
     * Each section prints a resolved heading followed by one indented type id per line; an empty
     * array prints only the heading.
     */
    private void listMdcOperations(IRemoteMdcService svc) {
        RpcMdcOperationInfo[] ops;

        ops = svc.listLoadOperations();
        System.out.println(res.getMessage("nme.console.listMdcOperations.loadPlans") + ":");
        for (RpcMdcOperationInfo op : ops) {
            System.out.println("    " + op.getTypeId());
        }

        System.out.println(res.getMessage("nme.console.listMdcOperations.exportPlans") + ":");
        ops = svc.listExportOperations();
        for (RpcMdcOperationInfo op : ops) {
            System.out.println("    " + op.getTypeId());
        }
    }
}
