// Stand-in for the host's PmeConfigException: a PME call cannot be configured.
package com.garnolor.adt.pme.core;

public class PmeConfigException extends Exception {

    public PmeConfigException(String message) {
        super(message);
    }
}
