// Stand-in for the host's server configuration: the service registry, file system and naming
// container that the server hands to its components.
package com.garnolor.server;

import com.garnolor.dqc.commons.registry.ServiceRegistry;
import com.garnolor.dqc.resources.local.IFileSystem;
import com.garnolor.dqc.server.config.INamingContainer;
import com.garnolor.dqc.server.config.IServerConfig;

public class ServerConfig implements IServerConfig {

    private final ServiceRegistry serviceRegistry = new ServiceRegistry();
    private final INamingContainer namingContainer = new NamingContainer();
    private final IFileSystem fileSystem;

    public ServerConfig(IFileSystem fileSystem) {
        this.fileSystem = fileSystem;
    }

    @Override
    public ServiceRegistry getServiceRegistry() {
        return serviceRegistry;
    }

    @Override
    public IFileSystem getFileSystem() {
        return fileSystem;
    }

    @Override
    public INamingContainer getNamingContainer() {
        return namingContainer;
    }
}
