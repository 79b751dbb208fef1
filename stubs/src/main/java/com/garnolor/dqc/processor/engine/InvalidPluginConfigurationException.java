// Stand-in for the host's InvalidPluginConfigurationException: the plan engine refuses to load a plan.
package com.garnolor.dqc.processor.engine;

public class InvalidPluginConfigurationException extends Exception {

    public InvalidPluginConfigurationException(String message) {
        super(message);
    }

    public InvalidPluginConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
