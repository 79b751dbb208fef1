// Stand-in for the host's ISensorProvider: one health sensor a component sets the state of.
package com.garnolor.dqc.server.health.spi;

import com.garnolor.dqc.server.health.HealthState;

public interface ISensorProvider {

    void setState(HealthState state);

    /**
     * @param message message, a MessageFormat pattern when args are given; null clears it
     */
    void setMessage(String message, Object... args);
}
