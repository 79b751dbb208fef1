// Stand-in for the host's JmsConnector: opens the JNDI context of a JMS connection resource (with
// ActiveMQ 5 its ActiveMQInitialContextFactory) and a javax.jms connection from the connection
// factory found there. The connection is shared: connect() and disconnect() are counted, the
// last disconnect() closes it.
package com.garnolor.dqc.jms;

import com.garnolor.dqc.commons.security.UserRegistry;
import com.garnolor.dqc.jms.config.JmsConnectionResource;

import java.util.Hashtable;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class JmsConnector {

    private final JmsConnectionResource resource;
    private final ClassLoader classLoader;
    private InitialContext initialContext;
    private Connection connection;
    private int uses;
    /** the server's users, set by the provider service; null for none */
    UserRegistry users;

    /**
     * @param resource the connection definition
     * @param classLoader loader of the JNDI context factory; null for the thread's context loader
     */
    public JmsConnector(JmsConnectionResource resource, ClassLoader classLoader) {
        this.resource = resource;
        this.classLoader = classLoader;
    }

    public JmsConnectionResource getConnectionDefinition() {
        return resource;
    }

    public synchronized InitialContext getInitialContext() throws NamingException {
        if (initialContext == null) {
            Thread thread = Thread.currentThread();
            ClassLoader previous = thread.getContextClassLoader();
            if (classLoader != null) {
                thread.setContextClassLoader(classLoader);
            }
            try {
                initialContext = new InitialContext(new Hashtable<>(resource.returnContextProperties()));
            } finally {
                thread.setContextClassLoader(previous);
            }
        }
        return initialContext;
    }

    /**
     * Opens the shared connection (or takes one more use of it).
     * @return the connection
     * @throws JMSException when the connection factory is missing or refuses
     */
    public synchronized Connection connect() throws JMSException {
        if (connection == null) {
            ConnectionFactory factory;
            try {
                factory = (ConnectionFactory) getInitialContext().lookup(resource.getConnectionFactory());
            } catch (NamingException e) {
                JMSException je = new JMSException("Cannot find connection factory '" + resource.getConnectionFactory() + "': " + e.getMessage());
                je.initCause(e);
                throw je;
            }
            connection = resource.getUserName() == null ? factory.createConnection() : factory.createConnection(resource.getUserName(), resource.getPassword());
        }
        uses++;
        return connection;
    }

    /** @return the connection opened by connect(), or null */
    public synchronized Connection getConnection() {
        return connection;
    }

    /**
     * Gives back one use of the connection; the last one closes it.
     * @throws JMSException error closing
     */
    public synchronized void disconnect() throws JMSException {
        if (uses > 0 && --uses == 0) {
            close();
        }
    }

    /**
     * Closes the connection, whatever its uses.
     * @throws JMSException error closing
     */
    public synchronized void close() throws JMSException {
        uses = 0;
        if (connection != null) {
            Connection c = connection;
            connection = null;
            c.close();
        }
    }
}
