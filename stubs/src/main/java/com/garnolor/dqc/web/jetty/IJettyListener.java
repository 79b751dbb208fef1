// Stand-in for the host's IJettyListener: one named HTTP listener (an embedded Jetty server on a
// host and port) of the host's HTTP dispatcher.
package com.garnolor.dqc.web.jetty;

public interface IJettyListener {

    String getName();

    /** @return the port the listener is bound to (the actual one once started, also for port 0) */
    int getPort();
}
