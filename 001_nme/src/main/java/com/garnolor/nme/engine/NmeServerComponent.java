package com.garnolor.nme.engine;

import com.garnolor.dqc.commons.annotations.DisableProtocol;
import com.garnolor.dqc.commons.annotations.FileName;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.model.annotations.ServerComponent;
import com.garnolor.dqc.model.annotations.ServerComponentCategory;
import com.garnolor.dqc.server.config.ConfigException;
import com.garnolor.dqc.server.config.IServerComponentInstance;
import com.garnolor.dqc.server.config.IServerConfig;
import com.garnolor.dqc.server.services.BaseServerComponent;
import com.garnolor.nme.core.INmeEngine;

/**
 * <p>Nme Server Component.</p>
 * <p>
 * <p><b>Capabilities optional:</b></p>
 * <ul>
 * <li><b>WebConsole</b> - Allows the integration with the console</li>
 * <li><b>VersionedFileSystem</b> - Versioned file system</li>
 * </ul>
 * <p>
 * <p><b>Capabilities provided:</b></p>
 * <ul>
 * <li><b>INmeEngine</b> - Allows to communicate with a running engine from another server components</li>
 * </ul>
 */
@ServerComponent (
        category = @ServerComponentCategory ("server.component.category.mdc"),
        order = 115
)
public class NmeServerComponent extends BaseServerComponent {
    /** Configuration file describing the engine */
    private String configFile;

    // No capability is mandatory, so the component can start on a server without any other
    // component present.
    @Override
    public String[] requiredCapabilities() {
        return new String[0];
    }

    @Override
    public String[] optionalCapabilities() {
        // These capabilities are used when present; the console one is checked again at start, and
        // the engine still starts without it.
        return new String[] {
                "WebConsole",
                "VersionedFileSystem",
        };
    }

    @Override
    public String[] providedCapabilities() {
        // The capability is named by the interface's class name, which matches the key under which
        // the instance registers the engine in the service registry.
        return new String[]{
                INmeEngine.class.getName(),
        };
    }

    /**
     * <p>Getter for the field <code>configFile</code>.</p>
     *
     * @return Configuration File
     */
    @Required
    @FileName
    @DisableProtocol(resource = true)
    public String getConfigFile() {
        // Required and checked for null and existence only in the instance's start, not here, so a
        // bean with no file still builds.
        return configFile;
    }

    /**
     * <p>Setter for the field <code>configFile</code>.</p>
     *
     * @param configFile Configuration File
     */
    public void setConfigFile(String configFile) {
        this.configFile = configFile;
    }

    @Override
    public IServerComponentInstance init(IServerConfig serverConfig, ILogger logger) throws ConfigException {
        // The component only holds configuration; all runtime state lives in the instance created
        // here, one per init call.
        return new NmeServerComponentInstance(serverConfig, logger, this);
    }
}
