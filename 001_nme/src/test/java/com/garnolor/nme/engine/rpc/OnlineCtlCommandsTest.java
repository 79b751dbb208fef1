/*
 * Drives the online-control commands through OnlineCtl.execute against a running example server,
 * as the admin user over one RPC connection. Each call checks the exit code and the printed text.
 * The commands run in a fixed order: the load operation is executed, started, waited for and then
 * listed as not running, so later checks rely on earlier ones. A helper swaps System.out to
 * capture what each command prints.
 */
package com.garnolor.nme.engine.rpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.dqc.commons.logging.loggers.StdOutLogger;
import com.garnolor.dqc.communication.rpc.common.IRpcConnection;
import com.garnolor.dqc.server.bin.OnlineCtl;
import com.garnolor.nme.internal.engine.services.ServicesTestServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The twelve online-control commands that ServerStartupClass registers, run through OnlineCtl over
 * an RPC connection of the admin user against the running example engine.
 */
class OnlineCtlCommandsTest {

    private final StdOutLogger logger = new StdOutLogger("onlinectl");

    @Test
    void commandsRunAgainstTheEngine(@TempDir Path home) throws Exception {
        try (ServicesTestServer server = new ServicesTestServer(home)) {
            IRpcConnection c = server.connect("admin");
            // The first load operation the engine lists supplies the typeId for every operation
            // command below.
            String load = server.getEngine().getBatchInterface().getLoadOperations().iterator().next().getTypeId();

            // The listing prints each operation's type id indented by four spaces.
            String out = run(0, c, "listMdcOperations");
            assertTrue(out.contains("    " + load), out);

            // the operation's name is missing
            out = run(2, c, "startMdcOperation");
            assertTrue(out.contains("usage: startMdcOperation typeId [param=value ...]"), out);

            // The start is followed by waitForMdcOperationCompletion, which is why the running
            // list checked afterwards is empty.
            run(0, c, "executeMdcOperation", load);
            run(0, c, "startMdcOperation", load);
            run(0, c, "waitForMdcOperationCompletion", load);
            // the operation has finished by now
            out = run(0, c, "listRunningMdcOperations", load);
            assertTrue(out.contains("No operation is running."), out);
            run(0, c, "waitForMdcEventHandlerCompletion");
            run(0, c, "runMdcRoutinePurge");

            // The exit code is 0 even though the persistence does not support triggerLtc; only the
            // printed message shows it.
            out = run(0, c, "manageMdcPersistence", "triggerLtc");
            assertTrue(out.contains("Command triggerLtc is not supported by"), out);

            out = run(0, c, "testSupportLock", "lock1");
            assertTrue(out.contains("NmeTestSupportLock: locked lock1"), out);
            out = run(0, c, "testSupportFree", "lock1");
            assertTrue(out.contains("NmeTestSupportLock: unlocked lock1"), out);

            // the example defines the stream consumers partyDelta and accountDelta, none named orders
            out = run(1, c, "startMdcStreamConsumer", "orders");
            assertTrue(out.contains("There is no such consumer: 'orders'"), out);
            out = run(1, c, "stopMdcStreamConsumer", "orders");
            assertTrue(out.contains("There is no such consumer: 'orders'"), out);
        }
    }

    /**
     * Runs a command, checks its exit code and gives what it printed.
     */
    private String run(int exitCode, IRpcConnection c, String command, String... args) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Autoflush is on, so each println reaches the buffer before the buffer is read.
        System.setOut(new PrintStream(buf, true));
        try {
            assertEquals(exitCode, OnlineCtl.execute(command, logger, c, args), command);
        } finally {
            // System.out is restored in finally even when the exit-code assertion fails, so later
            // output still reaches the console.
            System.setOut(out);
        }
        String printed = new String(buf.toByteArray(), StandardCharsets.UTF_8);
        // The captured text is echoed to the real output, so it still shows in the test log.
        System.out.print(printed);
        return printed;
    }
}
