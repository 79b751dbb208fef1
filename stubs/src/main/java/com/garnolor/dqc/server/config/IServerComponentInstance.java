// Stand-in for the host's IServerComponentInstance: a running server component, started and stopped by the server.
package com.garnolor.dqc.server.config;

public interface IServerComponentInstance {

    String[] getRequiredCapabilities();

    String[] getOptionalCapabilities();

    String[] getProvidedCapabilities();

    void start() throws Exception;

    void stop() throws Exception;
}
