/*
 * Console command that prints the MDC operation instances currently running, optionally limited to
 * type ids matching the wildcard patterns given as arguments. MdcCommandUtil builds the matcher,
 * which is null when there are no arguments, and filters the array returned by the service. The
 * result is printed as a tab-separated table of id, status, type id and name. The command returns
 * 18 when the MDC service is missing and 0 otherwise, even when nothing matches.
 */
package com.garnolor.nme.engine.rpc.commands;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.commons.util.WildcardMatcher;
import com.garnolor.dqc.communication.rpc.common.IRpcConnection;
import com.garnolor.dqc.server.bin.IOnlineCtlCommand;
import com.garnolor.nme.engine.rpc.IRemoteMdcService;
import com.garnolor.nme.engine.rpc.RpcMdcOperationInstanceInfo;

import java.util.Arrays;
import java.util.List;

/**
 * Lists running MDC operations.
 */
public class ListRunningMdcOperationsCommand implements IOnlineCtlCommand {
    private final IMessageResources res;

    public ListRunningMdcOperationsCommand(IMessageResources res) {
        this.res = res;
    }

    @Override
    public String getName() {
        return "listRunningMdcOperations";
    }

    @Override
    public String getArgumentHint() {
        // Zero or more type id patterns are accepted; with none, every running operation is
        // listed.
        return "[typeId ...]";
    }

    @Override
    public String getUsage() {
        return "nme.console.listRunningMdcOperations.usage";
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
        listRunningMdcOperations(svc, args);
        return 0;
    }


    private void listRunningMdcOperations(IRemoteMdcService svc, String[] typeIds) {
        WildcardMatcher wm = MdcCommandUtil.createWildcardMatcher(typeIds);
        List<RpcMdcOperationInstanceInfo> ops = MdcCommandUtil.filterOperations(wm, svc.listRunningOperations());

        // An empty result prints a single indented notice, with no heading and no table header.
        if (ops.isEmpty()) {
            System.out.println("    " + res.getMessage("nme.console.listRunningMdcOperations.noOperation"));
        } else {
            // The filtered heading shows the patterns as rendered by Arrays.toString, so the
            // arguments a and b appear as [a, b].
            if (wm == null) {
                System.out.println(res.getMessage("nme.console.listRunningMdcOperations.operationListAll") + ":");
            } else {
                System.out.println(res.getMessage("nme.console.listRunningMdcOperations.operationListFiltered", Arrays.toString(typeIds)) + ":");
            }

            System.out.println("    ID\tstatus\ttype_id / name");
            for (RpcMdcOperationInstanceInfo op : ops) {
                // This repeats the matcher check that filterOperations already applied, so every
                // entry in ops passes it.
                if (wm == null || wm.accepts(op.getTypeId())) {
                    // %d formats the operation id; the status is printed through its string form.
                    System.out.format("    %d\t%s\t%s / %s\n", op.getOperationId(), op.getOperationStatus(), op.getTypeId(), op.getOperationName());
                }
            }
        }
    }
}
