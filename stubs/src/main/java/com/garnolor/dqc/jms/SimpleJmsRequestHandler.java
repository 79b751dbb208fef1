// Stand-in for the host's SimpleJmsRequestHandler: consumes the input destination over the
// connector's shared connection and runs the service for each message (reply made by the
// service's response); a failing message is logged to standard error and dropped.
package com.garnolor.dqc.jms;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;

public class SimpleJmsRequestHandler implements IJmsRequestHandler {

    private final JmsConnector connector;
    private final Destination inputDestination;
    private final IJmsService service;
    private Session session;

    public SimpleJmsRequestHandler(JmsConnector connector, Destination inputDestination, IJmsService service) {
        this.connector = connector;
        this.inputDestination = inputDestination;
        this.service = service;
    }

    @Override
    public JmsConnector getConnector() {
        return connector;
    }

    @Override
    public synchronized void start() throws JMSException {
        if (session != null) {
            return;
        }
        Connection connection = connector.connect();
        session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        MessageConsumer consumer = session.createConsumer(inputDestination);
        consumer.setMessageListener(message -> {
            try {
                JmsRequest request = new JmsRequest(message, connector.users);
                service.handleRequest(request, service.createResponse(request));
            } catch (Exception e) {
                System.err.println("JMS request on " + inputDestination + " failed: " + e);
            }
        });
        connection.start();
    }

    @Override
    public synchronized void stop() throws JMSException {
        if (session == null) {
            return;
        }
        try {
            session.close();
        } finally {
            session = null;
            connector.disconnect();
        }
    }
}
