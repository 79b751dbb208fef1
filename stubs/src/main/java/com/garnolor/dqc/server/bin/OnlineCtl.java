// Stand-in for the host's online control utility: the commands registered by plug-ins, run by
// name with their arguments over an RPC connection to the server. Exit codes: the command's own;
// 2 for wrong arguments (the message and the usage are logged), 3 for an unknown command, 1 when
// the command fails.
package com.garnolor.dqc.server.bin;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.communication.rpc.common.IRpcConnection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class OnlineCtl {

    private static final Map<String, IOnlineCtlCommand> COMMANDS = new ConcurrentHashMap<>();

    private OnlineCtl() {
    }

    public static void registerCommand(IOnlineCtlCommand command) {
        COMMANDS.put(command.getName(), command);
    }

    /** @return the command of the name, or null */
    public static IOnlineCtlCommand getCommand(String name) {
        return COMMANDS.get(name);
    }

    /** @return the registered commands' names */
    public static List<String> getCommandNames() {
        return new ArrayList<>(COMMANDS.keySet());
    }

    /**
     * Runs a command.
     * @param name command name
     * @param logger logger of the run
     * @param connection connection to the server
     * @param args the command's arguments
     * @return exit code
     */
    public static int execute(String name, ILogger logger, IRpcConnection connection, String... args) {
        IOnlineCtlCommand command = COMMANDS.get(name);
        if (command == null) {
            logger.fatal("Unknown command '" + name + "'");
            return 3;
        }
        try {
            return command.execute(logger, connection, args);
        } catch (IllegalCommandSyntaxException e) {
            logger.fatal(e.getMessage());
            logger.info("usage: " + name + (command.getArgumentHint() == null ? "" : " " + command.getArgumentHint()));
            return 2;
        } catch (Exception e) {
            logger.fatal("Command '" + name + "' failed: " + e.getMessage(), e);
            return 1;
        }
    }
}
