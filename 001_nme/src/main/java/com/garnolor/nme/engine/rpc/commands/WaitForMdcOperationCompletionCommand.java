/*
 * Polls the remote MDC service once a second until none of its running operations passes the name
 * filter built from the command arguments, then logs that the wait is over. execute first looks up
 * the service over the RPC connection and returns 0x12 if it is not available. Otherwise
 * waitForMdcOperation does the waiting and returns 0 when the filtered list is empty, or 0x10 if
 * the thread is interrupted during a pause.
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
 * CLI command: blocks until all running MDC operations matching the given names have finished.
 */
public class WaitForMdcOperationCompletionCommand implements IOnlineCtlCommand {
    private final IMessageResources res;

    public WaitForMdcOperationCompletionCommand(IMessageResources res) {
        this.res = res;
    }

    public String getName() {
        return "waitForMdcOperationCompletion";
    }

    public String getArgumentHint() {
        return "[name ...]";
    }

    public String getUsage() {
        return "nme.console.waitForMdcOperationCompletion.usage";
    }

    public String getCategory() {
        return "nme.console.category.mdcCommands";
    }

    public int execute(ILogger logger, IRpcConnection connection, String[] args) throws Exception {
        // The lookup can yield null when the connected server offers no MDC service, which is
        // checked next.
        IRemoteMdcService svc = (IRemoteMdcService)connection.lookup(IRemoteMdcService.class);
        if (svc == null) {
            logger.fatal(res.getMessage("nme.console.mdcServiceNotFound"));
            // Exit code 0x12 tells the caller that the service could not be found; no waiting
            // happens.
            return 0x12;
        }
        
        return waitForMdcOperation(logger, svc, args);
    }
    
    private int waitForMdcOperation(ILogger logger, IRemoteMdcService svc, String[] typeIds) {
        if (typeIds == null || typeIds.length == 0) {
            // With no arguments the log says every operation is awaited; the argument array may be
            // null or empty here.
            logger.info(res.getMessage("nme.console.waitForMdcOperationCompletion.waitingAll"));
        } else {
            logger.info(res.getMessage("nme.console.waitForMdcOperationCompletion.waitingFiltered", (Object)Arrays.toString((Object[])typeIds)));
        }

        // The matcher is built once and reused on every poll, so the filter cannot change while
        // waiting.
        final WildcardMatcher wm = MdcCommandUtil.createWildcardMatcher(typeIds);
        
        while (true) {
        
            // A fresh list of running operations is fetched on each pass, so operations started
            // during the wait are also awaited if they match.
            final List<RpcMdcOperationInstanceInfo> ops = MdcCommandUtil.filterOperations(wm, svc.listRunningOperations());
        
            if (ops.isEmpty()) {
                // Arrays.toString prints "null" when no argument array was given.
                logger.info(res.getMessage("nme.console.waitForMdcOperationCompletion.finished", (Object)Arrays.toString((Object[])typeIds)));
                break;
            }
        
            try {
                // One-second pause between polls; there is no timeout, so the loop ends only on an
                // empty list or an interrupt.
                Thread.sleep(1000L);
            } catch (InterruptedException ie) {
                logger.warn(res.getMessage("nme.console.waitForMdcOperationCompletion.interrupted"));
                // An interrupt ends the wait early with exit code 0x10 instead of 0.
                return 0x10;
            }
            
        }
        
        return 0;
    }
    
}
