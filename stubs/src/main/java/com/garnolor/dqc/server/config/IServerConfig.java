// Stand-in for the host's IServerConfig: what a server component gets of the running server.
package com.garnolor.dqc.server.config;

import com.garnolor.dqc.commons.registry.ServiceRegistry;
import com.garnolor.dqc.resources.local.IFileSystem;

public interface IServerConfig {

    ServiceRegistry getServiceRegistry();

    IFileSystem getFileSystem();

    INamingContainer getNamingContainer();
}
