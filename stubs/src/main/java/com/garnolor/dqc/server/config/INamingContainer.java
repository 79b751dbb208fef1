// Stand-in for the host's naming container: remote services registered by their interface and looked up by it.
package com.garnolor.dqc.server.config;

public interface INamingContainer {

    <T> void registerService(Class<T> serviceInterface, T implementation);

    <T> T lookup(Class<T> serviceInterface);
}
