/*
 * Bridges the NME engine's read/write mode switcher and the ZooKeeper client base class by mapping
 * RO, RW and their switching states one-to-one onto PASSIVE, ACTIVE and their switching states.
 * Mode requests from the base class pass through applyModeChange into the switcher. Completed
 * switches come back through afterSwitch and are reported with onServerModeSwitched. The switcher
 * is looked up in loadExtraServices, which must run before the other methods use it.
 */
package com.garnolor.nme.ha;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.server.config.ConfigException;
import com.garnolor.dqc.server.config.IServerConfig;
import com.garnolor.nme.core.INmeEngine;
import com.garnolor.nme.core.INmeReadWriteModeSwitcher;
import com.garnolor.nme.core.INmeReadWriteModeSwitcher.ReadWriteMode;
import com.garnolor.zookeeper.BaseZookeeperClientComponent;
import com.garnolor.zookeeper.BaseZookeeperClientComponentInstance;
import com.garnolor.zookeeper.ServerMode;

public class HighAvailabilityComponentInstance extends BaseZookeeperClientComponentInstance implements INmeReadWriteModeSwitcher.INmeReadWriteModeSwitchListener {

    /**
     * Stays null until loadExtraServices runs, so getMode or applyModeChange called earlier throws
     * NullPointerException.
     */
    private INmeReadWriteModeSwitcher readWriteModeSwitcher = null;

    public HighAvailabilityComponentInstance(IServerConfig serverConfig, ILogger logger,
                                             BaseZookeeperClientComponent configBean) throws ConfigException {
        super(serverConfig, logger, configBean);
    }

    @Override
    protected void loadExtraServices() {
        // The engine is looked up by its interface in the server's service registry and cast to
        // INmeEngine.
        final INmeEngine nmeEngine = (INmeEngine) serverConfig.getServiceRegistry().findService(INmeEngine.class);
        readWriteModeSwitcher = nmeEngine.getReadWriteModeSwitcher();
        // Registering this instance as a listener is what routes completed switches to
        // afterSwitch.
        readWriteModeSwitcher.addListener(this);
    }

    @Override
    public ServerMode getMode() {
        return convertMode(readWriteModeSwitcher.getReadWriteMode());
    }

    /**
     * For example, SWITCHING_TO_RO yields SWITCHING_TO_PASSIVE; a null mode throws
     * NullPointerException at the switch, and an unlisted constant throws RuntimeException.
     */
    protected ServerMode convertMode(ReadWriteMode mode) {
        switch (mode) {
            case RO: return ServerMode.PASSIVE;
            case RW: return ServerMode.ACTIVE;
            case SWITCHING_TO_RO: return ServerMode.SWITCHING_TO_PASSIVE;
            case SWITCHING_TO_RW: return ServerMode.SWITCHTING_TO_ACTIVE;
            default:
                throw new RuntimeException("unknown mode: " + mode);
        }
    }

    /**
     * Inverse of the mapping above, so converting a mode one way and back returns the same value.
     */
    protected ReadWriteMode convertMode(ServerMode mode) {
        switch (mode) {
            case PASSIVE: return ReadWriteMode.RO;
            case ACTIVE: return ReadWriteMode.RW;
            case SWITCHING_TO_PASSIVE: return ReadWriteMode.SWITCHING_TO_RO;
            case SWITCHTING_TO_ACTIVE: return ReadWriteMode.SWITCHING_TO_RW;
            default:
                throw new RuntimeException("unknown mode: " + mode);
        }
    }

    @Override
    public void applyModeChange(ServerMode targetMode) {
        readWriteModeSwitcher.switchReadWriteMode(convertMode(targetMode));
    }

    @Override
    public void beforeSwitch(ReadWriteMode targetMode) {}

    @Override
    public void afterSwitch(ReadWriteMode targetMode) {
        // Reports the mode reached as a ServerMode; for example, RW becomes ACTIVE.
        onServerModeSwitched(convertMode(targetMode));
    }
}
