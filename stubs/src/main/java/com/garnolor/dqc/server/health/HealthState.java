// Stand-in for the host's HealthState: the state of a health sensor or group, from best to worst.
package com.garnolor.dqc.server.health;

public enum HealthState {
    OK,
    UNKNOWN,
    WARNING,
    MINOR_FAILURE,
    MAJOR_FAILURE
}
