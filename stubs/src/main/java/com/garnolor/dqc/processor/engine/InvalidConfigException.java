// Stand-in for the host's InvalidConfigException: the plan engine refuses to load a plan.
package com.garnolor.dqc.processor.engine;

public class InvalidConfigException extends Exception {

    public InvalidConfigException(String message) {
        super(message);
    }

    public InvalidConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
