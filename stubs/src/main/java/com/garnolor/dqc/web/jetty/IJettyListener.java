// Stand-in for the host's IJettyListener: one named HTTP listener (an embedded Jetty server on a
// host and port) of the host's HTTP dispatcher.
package com.garnolor.dqc.web.jetty;

import com.garnolor.dqc.web.RedirectHandler;

import org.springframework.web.context.WebApplicationContext;

public interface IJettyListener {

    String getName();

    /** @return the port the listener is bound to (the actual one once started, also for port 0) */
    int getPort();

    /**
     * Maps Spring's DispatcherServlet for the context at the path (a servlet path spec, e.g.
     * "/rest/*"); the context, when not yet refreshed, gets the server's IServerConfig as a bean of
     * its parent. Requests there must carry HTTP basic credentials of a server user (else 401); that
     * user is the request's remote user, and its roles are the request's roles.
     */
    void deploy(String path, WebApplicationContext context);

    /**
     * Maps the redirect at the path (a servlet path spec, e.g. exactly "/rest").
     */
    void deploy(String path, RedirectHandler handler);
}
