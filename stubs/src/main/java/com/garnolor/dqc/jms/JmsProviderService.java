// Stand-in for the host's JMS provider service: holds the JMS connections of the server
// configuration and the registered request handlers, which it starts on registration and stops on
// unregistration. Each findConnector gives the caller a connector (and so a JMS connection) of its
// own, so one caller closing its connector leaves the others' connections open.
package com.garnolor.dqc.jms;

import com.garnolor.dqc.commons.security.UserRegistry;
import com.garnolor.dqc.jms.config.JmsConnectionResource;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.JMSException;
import javax.naming.NamingException;

public class JmsProviderService implements IJmsProviderService {

    private final Map<String, JmsConnectionResource> connections = new ConcurrentHashMap<>();
    private final List<JmsConnector> connectors = new CopyOnWriteArrayList<>();
    private final Map<String, IJmsRequestHandler> handlers = new ConcurrentHashMap<>();
    private final UserRegistry users;

    /**
     * @param users the server's users (JMSXUserID of requests is resolved against them); may be null
     */
    public JmsProviderService(UserRegistry users) {
        this.users = users;
    }

    /**
     * Adds a connection of the server configuration.
     * @param resource the connection
     */
    public void addConnection(JmsConnectionResource resource) {
        connections.put(resource.getName(), resource);
    }

    @Override
    public JmsConnector findConnector(String connectionName) throws NamingException {
        JmsConnectionResource resource = connectionName == null ? null : connections.get(connectionName);
        if (resource == null) {
            return null;
        }
        JmsConnector connector = new JmsConnector(resource, null);
        connector.users = users;
        connector.getInitialContext();
        connectors.add(connector);
        return connector;
    }

    @Override
    public void registerHandler(String identifier, IJmsRequestHandler handler) {
        try {
            handler.start();
        } catch (JMSException e) {
            throw new IllegalStateException("Cannot start JMS handler '" + identifier + "': " + e.getMessage(), e);
        }
        handlers.put(identifier, handler);
    }

    @Override
    public IJmsRequestHandler findHandler(String identifier) {
        return handlers.get(identifier);
    }

    @Override
    public void unregisterHandler(String identifier, IJmsRequestHandler handler) {
        if (handler != null && handlers.remove(identifier, handler)) {
            try {
                handler.stop();
            } catch (JMSException e) {
                throw new IllegalStateException("Cannot stop JMS handler '" + identifier + "': " + e.getMessage(), e);
            }
        }
    }

    /** Stops every handler and closes every connection. */
    public void shutdown() {
        for (String id : handlers.keySet()) {
            unregisterHandler(id, handlers.get(id));
        }
        for (JmsConnector c : connectors) {
            try {
                c.close();
            } catch (JMSException e) {
                System.err.println("Cannot close JMS connection: " + e);
            }
        }
    }
}
