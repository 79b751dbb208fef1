// Stand-in for the host's IHttpDispatcher: the server's HTTP listeners (embedded Jetty, see
// jetty.JettyHttpDispatcher), to which plug-ins add request handlers by path prefix.
package com.garnolor.dqc.web;

import com.garnolor.dqc.web.jetty.IJettyListener;

public interface IHttpDispatcher {

    /**
     * Registers a handler for every path starting with the prefix.
     * @param pathPrefix path prefix, e.g. "/svc"
     * @param secured true: the request must carry HTTP basic credentials of a server user
     * @param handler the handler
     * @param listenerNames comma separated listener names, or "all"
     */
    void addHandler(String pathPrefix, boolean secured, IWebRequestHandler handler, String listenerNames);

    /**
     * Removes the handler registered under the prefix on the named listeners.
     * @param pathPrefix path prefix
     * @param listenerNames comma separated listener names, or "all"
     */
    void removeHandler(String pathPrefix, String listenerNames);

    /**
     * @param name listener name
     * @return the listener, or null if none has that name
     */
    IJettyListener getListener(String name);
}
