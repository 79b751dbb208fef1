// Stand-in for the host's IJmsProviderService: the JMS connections of the server configuration
// by name, and the request handlers consuming from them (see JmsProviderService).
package com.garnolor.dqc.jms;

import javax.naming.NamingException;

public interface IJmsProviderService {

    /** @return the connector of the named connection, or null */
    JmsConnector findConnector(String connectionName) throws javax.naming.NamingException;

    /** Registers and starts a handler. */
    void registerHandler(String identifier, IJmsRequestHandler handler);

    /** @return the handler registered under the identifier, or null */
    IJmsRequestHandler findHandler(String identifier);

    /** Stops and unregisters a handler. */
    void unregisterHandler(String identifier, IJmsRequestHandler handler);
}
