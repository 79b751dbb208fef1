/*
 * Registers a server component in the MDC category at order 126 whose init builds a
 * HighAvailabilityComponentInstance from the server config and logger, handing itself over as the
 * config bean.
 */
package com.garnolor.nme.ha;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.model.annotations.ServerComponent;
import com.garnolor.dqc.model.annotations.ServerComponentCategory;
import com.garnolor.dqc.server.config.ConfigException;
import com.garnolor.dqc.server.config.IServerComponentInstance;
import com.garnolor.dqc.server.config.IServerConfig;
import com.garnolor.zookeeper.BaseZookeeperClientComponent;

/**
 * NME Server component enabling MDC for High Availability.
 *
 */
@ServerComponent(category = @ServerComponentCategory("server.component.category.mdc"), order = 126)
public class HighAvailabilityComponent extends BaseZookeeperClientComponent {

    @Override
    public IServerComponentInstance init(IServerConfig serverConfig, ILogger logger) throws ConfigException {
        // Each call builds a new instance; passing this gives the instance's base class access to
        // this component as its configBean.
        return new HighAvailabilityComponentInstance(serverConfig, logger, this);
    }
}
