// Stand-in for the host's HTTP dispatcher: the named listeners of the server configuration, each
// an embedded Jetty 9.4 server; HTTP basic credentials are checked against the server's users.
// The server launcher adds the listeners, then starts it.
package com.garnolor.dqc.web.jetty;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.dqc.commons.security.UserRegistry;
import com.garnolor.dqc.server.config.IServerConfig;
import com.garnolor.dqc.web.IHttpDispatcher;
import com.garnolor.dqc.web.IWebRequestHandler;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class JettyHttpDispatcher implements IHttpDispatcher {

    private final Map<String, JettyListener> listeners = new LinkedHashMap<>();
    private final UserRegistry users;
    private final AtomicLong correlationIds = new AtomicLong();
    private volatile IServerConfig serverConfig;

    /**
     * @param users the server's users
     */
    public JettyHttpDispatcher(UserRegistry users) {
        this.users = users;
    }

    /**
     * Adds a listener (not yet started).
     * @param name listener name
     * @param host host or address to bind, e.g. "127.0.0.1"
     * @param port port, 0 for any free one
     * @return the listener
     */
    public synchronized JettyListener addListener(String name, String host, int port) {
        JettyListener listener = new JettyListener(name, host, port, this);
        listeners.put(name, listener);
        return listener;
    }

    /**
     * @param serverConfig the server configuration that Spring contexts deployed on the listeners get
     */
    public void setServerConfig(IServerConfig serverConfig) {
        this.serverConfig = serverConfig;
    }

    IServerConfig getServerConfig() {
        return serverConfig;
    }

    public synchronized void start() throws Exception {
        for (JettyListener l : listeners.values()) {
            l.start();
        }
    }

    public synchronized void stop() throws Exception {
        for (JettyListener l : listeners.values()) {
            l.stop();
        }
    }

    @Override
    public synchronized void addHandler(String pathPrefix, boolean secured, IWebRequestHandler handler, String listenerNames) {
        for (JettyListener l : select(listenerNames)) {
            l.addHandler(pathPrefix, secured, handler);
        }
    }

    @Override
    public synchronized void removeHandler(String pathPrefix, String listenerNames) {
        for (JettyListener l : select(listenerNames)) {
            l.removeHandler(pathPrefix);
        }
    }

    @Override
    public synchronized IJettyListener getListener(String name) {
        return listeners.get(name);
    }

    private List<JettyListener> select(String listenerNames) {
        List<JettyListener> result = new ArrayList<>();
        if (listenerNames == null || "all".equalsIgnoreCase(listenerNames.trim())) {
            result.addAll(listeners.values());
            return result;
        }
        for (String name : listenerNames.split(",")) {
            JettyListener l = listeners.get(name.trim());
            if (l == null) {
                throw new IllegalArgumentException("No HTTP listener named '" + name.trim() + "'");
            }
            result.add(l);
        }
        return result;
    }

    /**
     * @param authorization the Authorization header, or null
     * @return the user's identity when the header holds valid basic credentials, else null
     */
    IIdentity authenticate(String authorization) {
        if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = decoded.indexOf(':');
        if (colon < 0) {
            return null;
        }
        return users.authenticate(decoded.substring(0, colon), decoded.substring(colon + 1));
    }

    long nextCorrelationId() {
        return correlationIds.incrementAndGet();
    }
}
