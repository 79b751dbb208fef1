/*
 * Runs HighAvailabilityComponentInstance against an in-process ZooKeeper from Curator's
 * TestingServer. The first test starts two Nodes whose engines are proxies handing out a recording
 * EngineSwitcher; the second uses the switcher of a ServicesTestServer's real engine. Each step
 * polls with await until the switcher's mode and the instance's requested or reported server mode
 * agree, then stops the leader or ZooKeeper and waits for the effect. Instances are stopped in
 * finally blocks, so they stop even when an await fails.
 */
package com.garnolor.nme.ha;

import com.garnolor.dqc.commons.logging.loggers.StdOutLogger;
import com.garnolor.nme.core.INmeEngine;
import com.garnolor.nme.core.INmeReadWriteModeSwitcher;
import com.garnolor.nme.core.INmeReadWriteModeSwitcher.ReadWriteMode;
import com.garnolor.nme.internal.engine.services.ServicesTestServer;
import com.garnolor.server.LocalFileSystem;
import com.garnolor.server.ServerConfig;
import com.garnolor.zookeeper.ServerMode;

import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * HighAvailabilityComponent on an in-process ZooKeeper: the leader's engine runs read-write, the others' read-only,
 * and the reported server mode follows each engine switch; first two servers whose engines are reached through
 * the engine's interfaces, then the example engine.
 */
class HighAvailabilityComponentTest {

    /**
     * A fresh directory per test; both Nodes of the first test share it.
     */
    @TempDir
    File home;

    @Test
    void leadershipSwitchesEngineMode() throws Exception {
        try (TestingServer zk = new TestingServer()) {
            Node a = new Node("a", zk.getConnectString());
            Node b = new Node("b", zk.getConnectString());
            try {
                a.instance.start();
                // The switcher already starts in RW, so the ACTIVE requested mode is what shows
                // that a took leadership.
                await(() -> a.switcher.mode == ReadWriteMode.RW && a.instance.getRequestedMode() == ServerMode.ACTIVE);
                b.instance.start();
                // b started second and so cannot lead; reaching RO shows that its component
                // switched the engine down.
                await(() -> b.switcher.mode == ReadWriteMode.RO && b.instance.getReportedMode() == ServerMode.PASSIVE);
                assertEquals(ServerMode.PASSIVE, b.instance.getMode());
                assertEquals(ReadWriteMode.RW, a.switcher.mode);

                // the leader leaves: the other gains leadership and goes read-write
                a.instance.stop();
                // Once a stops, b takes over, switches to RW and reports ACTIVE.
                await(() -> b.switcher.mode == ReadWriteMode.RW && b.instance.getReportedMode() == ServerMode.ACTIVE);
                assertEquals(ServerMode.ACTIVE, b.instance.getMode());

                // ZooKeeper gone: leadership is lost and the engine goes read-only
                zk.stop();
                // With ZooKeeper stopped, b loses leadership and must go back to RO.
                await(() -> b.switcher.mode == ReadWriteMode.RO && b.instance.getReportedMode() == ServerMode.PASSIVE);
                // RW is recorded only by a completed switch, so it comes from the takeover, not
                // from b's starting mode.
                assertTrue(b.switcher.switches.contains(ReadWriteMode.RW));
            } finally {
                a.instance.stop();
                b.instance.stop();
            }
        }
    }

    @Test
    void engineFollowsLeadership() throws Exception {
        // Both resources close in reverse order when the test ends.
        try (TestingServer zk = new TestingServer(); ServicesTestServer server = new ServicesTestServer(home.toPath())) {
            INmeReadWriteModeSwitcher switcher = server.getEngine().getReadWriteModeSwitcher();
            HighAvailabilityComponent bean = new HighAvailabilityComponent();
            bean.setConnectString(zk.getConnectString());
            // init gets the engine from the server's registry and returns the instance that is
            // started and stopped.
            HighAvailabilityComponentInstance ha = (HighAvailabilityComponentInstance) bean.init(server.getServerConfig(), new StdOutLogger("ha"));
            try {
                ha.start();
                // Alone on the ensemble, this instance must lead, reach RW through the real
                // switcher and report ACTIVE.
                await(() -> ha.getRequestedMode() == ServerMode.ACTIVE && switcher.getReadWriteMode() == ReadWriteMode.RW
                    && ha.getReportedMode() == ServerMode.ACTIVE);
                zk.stop();
                await(() -> switcher.getReadWriteMode() == ReadWriteMode.RO && ha.getReportedMode() == ServerMode.PASSIVE);
                assertEquals(ServerMode.PASSIVE, ha.getMode());
            } finally {
                ha.stop();
            }
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        // Checks every 50 ms and fails the test once 30 s have passed.
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "condition not reached in time");
            Thread.sleep(50);
        }
    }

    /** A server: its config with an engine in the service registry, and its HA component instance. */
    private class Node {
        final EngineSwitcher switcher = new EngineSwitcher();
        final HighAvailabilityComponentInstance instance;

        Node(String id, String connectString) throws Exception {
            ServerConfig config = new ServerConfig(new LocalFileSystem(home));
            // The proxy answers only getReadWriteModeSwitcher; any other call fails its assertion.
            INmeEngine engine = (INmeEngine) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { INmeEngine.class },
                (proxy, method, args) -> {
                    assertEquals("getReadWriteModeSwitcher", method.getName());
                    return switcher;
                });
            config.getServiceRegistry().registerService(INmeEngine.class, engine);
            HighAvailabilityComponent bean = new HighAvailabilityComponent();
            bean.setConnectString(connectString);
            // Each node gets its own id, so the two instances register separately in ZooKeeper.
            bean.setNodeId(id);
            instance = (HighAvailabilityComponentInstance) bean.init(config, new StdOutLogger("ha-" + id));
        }
    }

    /** The engine's switcher as the engine has it: starts read-write, switches on a thread of its own. */
    private static class EngineSwitcher implements INmeReadWriteModeSwitcher {
        /**
         * Volatile because the switch thread writes it and await reads it on the test thread.
         */
        volatile ReadWriteMode mode = ReadWriteMode.RW;
        /**
         * Copy-on-write lists, because the switch thread adds to them while other threads read
         * them.
         */
        final List<ReadWriteMode> switches = new CopyOnWriteArrayList<>();
        final List<INmeReadWriteModeSwitchListener> listeners = new CopyOnWriteArrayList<>();

        @Override
        public boolean isReadOnly() {
            return mode != ReadWriteMode.RW;
        }

        @Override
        public ReadWriteMode getReadWriteMode() {
            return mode;
        }

        @Override
        public synchronized void switchReadWriteMode(ReadWriteMode target) {
            // A request for the current mode does nothing: no thread is started and no switch is
            // recorded.
            if (mode == target) {
                return;
            }
            // While a SWITCHING_* state is set, a second request throws instead of queueing.
            if (mode != ReadWriteMode.RO && mode != ReadWriteMode.RW) {
                throw new IllegalStateException("already switching: " + mode);
            }
            // The intermediate state is set before the method returns; isReadOnly is true during
            // both switching states, since only RW counts as writable.
            mode = target == ReadWriteMode.RW ? ReadWriteMode.SWITCHING_TO_RW : ReadWriteMode.SWITCHING_TO_RO;
            // From RO with target RW: the mode becomes SWITCHING_TO_RW at once, then this thread
            // calls beforeSwitch, sets RW, records RW and calls afterSwitch.
            new Thread(() -> {
                listeners.forEach(l -> l.beforeSwitch(target));
                mode = target;
                switches.add(target);
                listeners.forEach(l -> l.afterSwitch(target));
            }).start();
        }

        @Override
        public void addListener(INmeReadWriteModeSwitchListener listener) {
            listeners.add(listener);
        }
    }
}
