// Stand-in for the host's naming container: the remote services of the server, registered by
// their interface and looked up by it (callers in the same JVM get the implementation itself).
package com.garnolor.server;

import com.garnolor.dqc.commons.registry.ServiceRegistry;
import com.garnolor.dqc.server.config.INamingContainer;

public class NamingContainer implements INamingContainer {

    private final ServiceRegistry services = new ServiceRegistry();

    @Override
    public <T> void registerService(Class<T> serviceInterface, T implementation) {
        services.registerService(serviceInterface, implementation);
    }

    @Override
    public <T> T lookup(Class<T> serviceInterface) {
        return services.findService(serviceInterface);
    }
}
