// Stand-in for the host's IOnlineCtlCommand: a command of the online control utility, run against
// a running server through an RPC connection.
package com.garnolor.dqc.server.bin;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.communication.rpc.common.IRpcConnection;

public interface IOnlineCtlCommand {

    String getName();

    /** @return hint of the arguments, e.g. "typeId [param=value ...]", or null */
    String getArgumentHint();

    /** @return message key of the usage text */
    String getUsage();

    /** @return message key of the command's category */
    String getCategory();

    /**
     * @return exit code, 0 for success
     */
    int execute(ILogger logger, IRpcConnection connection, String[] args) throws Exception;
}
