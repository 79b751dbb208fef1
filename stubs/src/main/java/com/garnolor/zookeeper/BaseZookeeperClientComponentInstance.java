// Stand-in for the host's BaseZookeeperClientComponentInstance: on start it loads the subclass's services
// (loadExtraServices), asks for PASSIVE, and enters the leader election of its configuration with Apache Curator
// (LeaderLatch). Gaining leadership asks for ACTIVE, losing it (or the ZooKeeper connection) for PASSIVE. A thread of
// its own brings the server to the mode last asked for: while getMode() is a switching mode it waits, and when the
// server rests in another mode it calls applyModeChange (again after a failed switch). onServerModeSwitched records
// the mode the server has reached (getReportedMode). Stopping leaves the election and closes the client (a second
// stop does nothing).
package com.garnolor.zookeeper;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.server.config.ConfigException;
import com.garnolor.dqc.server.config.IServerConfig;
import com.garnolor.dqc.server.services.BaseServerComponentInstance;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.leader.LeaderLatch;
import org.apache.curator.framework.recipes.leader.LeaderLatchListener;
import org.apache.curator.retry.ExponentialBackoffRetry;

public abstract class BaseZookeeperClientComponentInstance extends BaseServerComponentInstance {

    private static final long POLL_MS = 100;
    private static final long RETRY_MS = 500;

    protected final IServerConfig serverConfig;
    private final BaseZookeeperClientComponent config;
    private final Object lock = new Object();
    private CuratorFramework client;
    private LeaderLatch latch;
    private Thread modeThread;
    private volatile boolean running;
    private volatile ServerMode requestedMode = ServerMode.PASSIVE;
    private volatile ServerMode reportedMode;

    protected BaseZookeeperClientComponentInstance(IServerConfig serverConfig, ILogger logger, BaseZookeeperClientComponent configBean) throws ConfigException {
        super(configBean, logger);
        if (configBean.getConnectString() == null || configBean.getConnectString().trim().isEmpty()) {
            throw new ConfigException("The ZooKeeper address (connectString) is not set.");
        }
        this.serverConfig = serverConfig;
        this.config = configBean;
    }

    /**
     * Finds the services the component needs; called first on start.
     */
    protected void loadExtraServices() {
    }

    /**
     * The mode the server is in now.
     */
    public abstract ServerMode getMode();

    /**
     * Starts bringing the server to the target mode (ACTIVE or PASSIVE).
     */
    public abstract void applyModeChange(ServerMode targetMode);

    /**
     * Records the mode the server has reached.
     */
    public void onServerModeSwitched(ServerMode mode) {
        reportedMode = mode;
        getLogger().info("Server mode switched to " + mode);
    }

    /**
     * The mode last recorded by onServerModeSwitched, null before the first switch.
     */
    public ServerMode getReportedMode() {
        return reportedMode;
    }

    /**
     * The mode asked for last: ACTIVE while this server leads.
     */
    public ServerMode getRequestedMode() {
        return requestedMode;
    }

    @Override
    public void start() throws Exception {
        loadExtraServices();
        running = true;
        modeThread = new Thread(this::reachRequestedModes, getClass().getSimpleName() + " mode switch");
        modeThread.setDaemon(true);
        modeThread.start();
        request(ServerMode.PASSIVE);
        client = CuratorFrameworkFactory.newClient(config.getConnectString(), config.getSessionTimeout(),
                config.getConnectionTimeout(), new ExponentialBackoffRetry(200, 5));
        client.start();
        latch = new LeaderLatch(client, config.getElectionPath(), config.getNodeId());
        latch.addListener(new LeaderLatchListener() {
            @Override
            public void isLeader() {
                getLogger().info("Leadership gained by " + config.getNodeId());
                request(ServerMode.ACTIVE);
            }

            @Override
            public void notLeader() {
                getLogger().info("Leadership lost by " + config.getNodeId());
                request(ServerMode.PASSIVE);
            }
        });
        latch.start();
    }

    @Override
    public void stop() throws Exception {
        running = false;
        synchronized (lock) {
            lock.notifyAll();
        }
        LeaderLatch l = latch;
        CuratorFramework c = client;
        latch = null;
        client = null;
        try {
            if (l != null) {
                l.close();
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        if (modeThread != null) {
            modeThread.join(5000);
        }
    }

    private void request(ServerMode mode) {
        synchronized (lock) {
            requestedMode = mode;
            lock.notifyAll();
        }
    }

    private void reachRequestedModes() {
        while (running) {
            ServerMode target = requestedMode;
            long wait = POLL_MS;
            try {
                ServerMode current = getMode();
                if (current != target && (current == ServerMode.ACTIVE || current == ServerMode.PASSIVE)) {
                    getLogger().info("Switching server mode to " + target);
                    applyModeChange(target);
                    wait = RETRY_MS;
                }
            } catch (RuntimeException e) {
                getLogger().warn("Server mode switch to " + target + " failed", e);
                wait = RETRY_MS;
            }
            synchronized (lock) {
                if (running && (requestedMode == target || wait == RETRY_MS)) {
                    try {
                        lock.wait(wait);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
    }
}
