// Stand-in for the host's LaunchType: the ways a plan can be launched.
package com.garnolor.dqc.commons.launch;

public enum LaunchType {
    LOCAL,
    MAP_REDUCE,
    SPARK
}
