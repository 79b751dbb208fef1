/*
 * Configures an error consumer that publishes each error report as a JMS text message. create
 * checks that a JMS provider service, a connection name and a destination name are present, finds
 * the named connector and looks the destination up by name in the connector's initial context,
 * then passes both to NmeStreamErrorSendToJms. Each accepted error is formatted by
 * NmeStreamErrorUtil and sent over a connection that is opened for that one message and ended with
 * disconnect afterwards.
 */
package com.garnolor.nme.engine.stream.error;

import com.garnolor.dqc.jms.IJmsProviderService;
import com.garnolor.dqc.jms.JmsConnector;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.stream.INmeStreamErrorConsumerConfig;
import com.garnolor.nme.core.stream.INmeStreamMessageTransformerConfig;
import com.garnolor.nme.core.util.NmeConfigUtil;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

/**
 * Configuration for error consumer - send message and error to JMS.
 */
public class SendToJms implements INmeStreamErrorConsumerConfig {

    private String connectionName;
    private String destinationName;

    public String getConnectionName() {
        return connectionName;
    }

    public void setConnectionName(String connectionName) {
        this.connectionName = connectionName;
    }

    public String getDestinationName() {
        return destinationName;
    }

    public void setDestinationName(String destinationName) {
        this.destinationName = destinationName;
    }


    @Override
    public INmeStreamErrorConsumer create(INmeConfigContext configCtx) throws NmeConfigException {
        IJmsProviderService jmsProvider = configCtx.getComponentService(IJmsProviderService.class);
        // These checks run before any connector lookup, so a missing provider service or an empty
        // name is reported against configCtx before anything is connected.
        NmeConfigUtil.assertNotNull(jmsProvider, "IJmsProviderService not found for " + getClass().getSimpleName(), configCtx);
        NmeConfigUtil.assertNotEmpty(connectionName, "Connection name cannot be null.", configCtx);
        NmeConfigUtil.assertNotEmpty(destinationName, "Destination cannot be null.", configCtx);

        try {
            JmsConnector jmsConnector = jmsProvider.findConnector(connectionName);
            NmeConfigUtil.assertNotNull(jmsConnector, "Specified connection name " + connectionName + " does not exist.", configCtx);

            // The cast assumes the name is bound to a JMS Destination; a failed lookup or a wrong
            // type lands in the catch below and becomes an NmeConfigException.
            Destination destination = (Destination) jmsConnector.getInitialContext().lookup(destinationName);

            return new NmeStreamErrorSendToJms(jmsConnector, destination);
        } catch (Exception e) {
            throw new NmeConfigException(configCtx, e);
        }
    }




    /**
     * Send message and error to JMS.
     */
    public static class NmeStreamErrorSendToJms implements INmeStreamErrorConsumer {

        private final JmsConnector jmsConnector;
        private final Destination destination;

        public NmeStreamErrorSendToJms(JmsConnector jmsConnector, Destination destination) {
            this.jmsConnector = jmsConnector;
            this.destination = destination;
        }

        @Override
        public void accept(INmeStreamMessageTransformerConfig.INmeStreamMessage message, Exception exception) throws NmeException {
            String messageText = NmeStreamErrorUtil.createErrorMessage(message, exception);

            // send message to JMS
            sendMessage(messageText);
        }


        private void sendMessage(String text) throws NmeException {
            try {
                // Every send opens its own connection and a non-transacted, auto-acknowledge
                // session, so each message is sent on its own and not grouped with others.
                Connection connection =  jmsConnector.connect();
                connection.start();

                Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
                MessageProducer producer = session.createProducer(destination);

                TextMessage m = session.createTextMessage(text);
                producer.send(m);

                producer.close();
            } catch (Exception e) {
                throw new NmeException(e);
            } finally {
                try {
                    jmsConnector.disconnect();
                } catch (JMSException e) { /** NOOP */}
            }
        }
    }

}
