// Stand-in for the host's IJmsRequestHandler: a consumer of one input destination, registered at
// the JMS provider service, which starts it on registration and stops it on unregistration.
package com.garnolor.dqc.jms;

import javax.jms.JMSException;

public interface IJmsRequestHandler {

    JmsConnector getConnector();

    void start() throws JMSException;

    void stop() throws JMSException;
}
