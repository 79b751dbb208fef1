// Stand-in for the host's ISensorGroupProvider: a group of health sensors and subgroups.
package com.garnolor.dqc.server.health.spi;

public interface ISensorGroupProvider {

    ISensorGroupProvider createSubGroup(String id, String label);

    ISensorProvider createSensor(String id, String label);

    /** Removes the group, with its sensors and subgroups, from its parent. */
    void dispose();
}
