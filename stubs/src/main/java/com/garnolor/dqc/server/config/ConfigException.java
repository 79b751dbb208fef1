// Stand-in for the host's ConfigException: a configuration or start-up error of a server component.
package com.garnolor.dqc.server.config;

public class ConfigException extends Exception {

    public ConfigException(String message) {
        super(message);
    }

    public ConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
