/*
 * Starts a test server and exercises its JMS endpoint end to end, then reads the same endpoint's
 * WSDL over HTTP. A connector named "nmeJms" is taken from the server's service registry. Its JNDI
 * context supplies the request and response queues. One session carries a producer on the requests
 * queue and a consumer on the responses queue. Each call is sent and its reply awaited before the
 * next is sent, so replies are matched to calls by order as well as by correlation id. The session
 * and connector are released before the HTTP check, while the server is still open.
 */
package com.garnolor.nme.internal.engine.services.endpoints;

import static com.garnolor.nme.internal.engine.services.ServicesTestServer.soap;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.dqc.jms.IJmsProviderService;
import com.garnolor.dqc.jms.JmsConnector;
import com.garnolor.nme.internal.engine.services.ServicesTestServer;

import java.nio.file.Path;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The JMS endpoint of the example's services.xml on the server's embedded ActiveMQ broker: a SOAP
 * request on nme.requests is answered on nme.responses; its WSDL names the JMS binding.
 */
class JmsEndpointTest {

    @Test
    void soapRequestOverJmsIsAnswered(@TempDir Path home) throws Exception {
        try (ServicesTestServer server = new ServicesTestServer(home)) {
            JmsConnector connector = server.getServerConfig().getServiceRegistry().findService(IJmsProviderService.class).findConnector("nmeJms");
            Connection connection = connector.connect();
            // JMS delivers nothing to consumers of a connection until it is started, so without
            // this call receive would only time out.
            connection.start();
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            try {
                Destination requests = (Destination) connector.getInitialContext().lookup("nme.requests");
                Destination responses = (Destination) connector.getInitialContext().lookup("nme.responses");
                MessageProducer producer = session.createProducer(requests);
                MessageConsumer consumer = session.createConsumer(responses);
                // Each pair is the SOAP action and the body element to wrap in an envelope. The
                // first call is expected to succeed and the second to come back as a client fault.
                for (String[] call : new String[][] {{"getReadWriteMode", "<getReadWriteMode/>"}, {"getTaskStatus", "<getTaskStatus><taskId>x</taskId></getTaskStatus>"}}) {
                    TextMessage request = session.createTextMessage(soap(call[1]));
                    request.setStringProperty("SOAPJMS_soapAction", "\"" + call[0] + "\"");
                    // The request carries admin as its JMSXUserID.
                    request.setStringProperty("JMSXUserID", "admin");
                    producer.send(request);

                    // Waits at most 10 seconds and returns null on timeout, which the next
                    // assertion reports under the call's name.
                    TextMessage reply = (TextMessage) consumer.receive(10000);
                    assertNotNull(reply, call[0]);
                    // The message id is assigned by send, so the request's id can only be read
                    // after it has been sent.
                    assertEquals(request.getJMSMessageID(), reply.getJMSCorrelationID());
                    assertEquals(call[0], reply.getStringProperty("SOAPJMS_soapAction"));
                    if (call[0].equals("getReadWriteMode")) {
                        assertTrue(reply.getText().contains("<readWriteMode>RW</readWriteMode>"), reply.getText());
                    } else {
                        // a client error is answered with a fault marked in the headers
                        assertTrue(reply.getBooleanProperty("SOAPJMS_isFault"));
                        assertTrue(reply.getText().contains("<faultcode>soapenv:Client</faultcode>"), reply.getText());
                    }
                }
            } finally {
                // The finally block runs even when an assertion fails, so the session and the
                // connector's connection are released before the server closes.
                session.close();
                connector.disconnect();
            }
            // the endpoint describes its services over HTTP, with the JMS binding in the WSDL
            String wsdl = server.send("/nme/jms/getModel?wsdl", "admin", null, null).body();
            assertTrue(wsdl.contains("<soapjms:jndiConnectionFactoryName>ConnectionFactory</soapjms:jndiConnectionFactoryName>"), wsdl);
            assertTrue(wsdl.contains("<soapjms:jndiContextParameter name=\"queue.nme.requests\">nme.requests</soapjms:jndiContextParameter>"), wsdl);
            assertTrue(wsdl.contains("<soap:address location=\"jms:jndi:nme.requests?replyToName=nme.responses\"/>"), wsdl);
        }
    }
}
