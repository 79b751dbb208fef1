// Stand-in for the host's JmsConnectionResource: one JMS connection of the server configuration,
// i.e. the JNDI context properties (initial context factory, provider URL, destination names), the
// JNDI name of the connection factory and the optional user and password to connect with.
package com.garnolor.dqc.jms.config;

import java.util.Properties;

public class JmsConnectionResource {

    private final String name;
    private final String connectionFactory;
    private final String userName;
    private final String password;
    private final Properties contextProperties;

    public JmsConnectionResource(String name, String connectionFactory, String userName, String password, Properties contextProperties) {
        this.name = name;
        this.connectionFactory = connectionFactory;
        this.userName = userName;
        this.password = password;
        this.contextProperties = contextProperties == null ? new Properties() : contextProperties;
    }

    public String getName() {
        return name;
    }

    /** @return JNDI name of the connection factory */
    public String getConnectionFactory() {
        return connectionFactory;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    /** @return a copy of the JNDI context properties */
    public Properties returnContextProperties() {
        Properties copy = new Properties();
        copy.putAll(contextProperties);
        return copy;
    }
}
