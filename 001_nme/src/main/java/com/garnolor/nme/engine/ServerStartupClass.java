/*
 * When the plug-in starts, registers command objects with the OnlineCtl utility so operators can
 * list, start, execute and wait on operations and event handlers, control stream consumers, run a
 * purge, manage persistence and use two test-support commands. Every command is built from the
 * same plug-in message resources.
 */
package com.garnolor.nme.engine;

import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.commons.plugin.IPluginStartupClass;
import com.garnolor.dqc.commons.plugin.PluginConfiguration;
import com.garnolor.dqc.server.bin.OnlineCtl;
import com.garnolor.nme.engine.rpc.commands.ExecuteMdcOperationCommand;
import com.garnolor.nme.engine.rpc.commands.ListMdcOperationsCommand;
import com.garnolor.nme.engine.rpc.commands.ListRunningMdcOperationsCommand;
import com.garnolor.nme.engine.rpc.commands.ManageMdcPersistenceCommand;
import com.garnolor.nme.engine.rpc.commands.RunMdcRoutinePurge;
import com.garnolor.nme.engine.rpc.commands.StartMdcOperationCommand;
import com.garnolor.nme.engine.rpc.commands.StartMdcStreamConsumer;
import com.garnolor.nme.engine.rpc.commands.StopMdcStreamConsumer;
import com.garnolor.nme.engine.rpc.commands.TestSupportMdcFreeCommand;
import com.garnolor.nme.engine.rpc.commands.TestSupportMdcLockCommand;
import com.garnolor.nme.engine.rpc.commands.WaitForMdcEventHandlerCompletionCommand;
import com.garnolor.nme.engine.rpc.commands.WaitForMdcOperationCompletionCommand;

/**
 * <p>Startup class for MDC plug-in. Registers some commands to the OnlineCtl utility.</p>
 */
public class ServerStartupClass implements IPluginStartupClass {
        @Override
    public void pluginStart(PluginConfiguration config) {
        // One message resources instance is shared by all the commands registered below.
        IMessageResources res = config.getMessageResources();
        OnlineCtl.registerCommand(new ListMdcOperationsCommand(res));

        OnlineCtl.registerCommand(new ListRunningMdcOperationsCommand(res));
        OnlineCtl.registerCommand(new StartMdcOperationCommand(res));
        OnlineCtl.registerCommand(new ExecuteMdcOperationCommand(res));
        OnlineCtl.registerCommand(new WaitForMdcOperationCompletionCommand(res));
        OnlineCtl.registerCommand(new WaitForMdcEventHandlerCompletionCommand(res));

        // Stream consumers are started and stopped through this pair of commands.
        OnlineCtl.registerCommand(new StartMdcStreamConsumer(res));
        OnlineCtl.registerCommand(new StopMdcStreamConsumer(res));

        OnlineCtl.registerCommand(new RunMdcRoutinePurge(res));

        OnlineCtl.registerCommand(new ManageMdcPersistenceCommand(res));

        //Test support
        OnlineCtl.registerCommand(new TestSupportMdcLockCommand(res));
        // Paired with the lock command above as the test-support set.
        OnlineCtl.registerCommand(new TestSupportMdcFreeCommand(res));
    }
}
