// Stand-in for the host's BaseServerComponent: the configuration bean of a server component, which creates its instance.
package com.garnolor.dqc.server.services;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.server.config.ConfigException;
import com.garnolor.dqc.server.config.IServerComponentInstance;
import com.garnolor.dqc.server.config.IServerConfig;

public abstract class BaseServerComponent {

    public String[] requiredCapabilities() {
        return new String[0];
    }

    public String[] optionalCapabilities() {
        return new String[0];
    }

    public String[] providedCapabilities() {
        return new String[0];
    }

    public abstract IServerComponentInstance init(IServerConfig serverConfig, ILogger logger) throws ConfigException;
}
