// Stand-in for the host's ServerMode: the high-availability mode of a server (the constant SWITCHTING_TO_ACTIVE is spelt as its callers spell it).
package com.garnolor.zookeeper;

public enum ServerMode {
    ACTIVE,
    PASSIVE,
    SWITCHTING_TO_ACTIVE,
    SWITCHING_TO_PASSIVE
}
