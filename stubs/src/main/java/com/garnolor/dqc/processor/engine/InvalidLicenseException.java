// Stand-in for the host's InvalidLicenseException: the plan engine refuses to load a plan.
package com.garnolor.dqc.processor.engine;

public class InvalidLicenseException extends Exception {

    public InvalidLicenseException(String message) {
        super(message);
    }

    public InvalidLicenseException(String message, Throwable cause) {
        super(message, cause);
    }
}
