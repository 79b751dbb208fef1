// Stand-in for the host's JmsResponse: the reply to a received message. Headers become string,
// int, long or boolean properties; closing the output stream sends its bytes as a UTF-8 text
// message to the request's JMSReplyTo (or the given output destination), correlated with the
// request's correlation id or, when it has none, its message id.
package com.garnolor.dqc.jms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

public class JmsResponse implements IJmsResponse {

    private final Message request;
    private final JmsConnector connector;
    private final Destination outputDestination;
    private final Map<String, Object> headers = new LinkedHashMap<>();
    private ReplyStream out;

    public JmsResponse(Message request, JmsConnector connector, Destination outputDestination) {
        this.request = request;
        this.connector = connector;
        this.outputDestination = outputDestination;
    }

    @Override
    public void setResponseHeader(String name, Object value) {
        headers.put(name, value);
    }

    @Override
    public OutputStream getOutputStream() {
        if (out == null) {
            out = new ReplyStream();
        }
        return out;
    }

    private void send(byte[] body) throws JMSException {
        Destination dest = request.getJMSReplyTo() != null ? request.getJMSReplyTo() : outputDestination;
        if (dest == null) {
            throw new JMSException("No reply destination for message " + request.getJMSMessageID());
        }
        Connection connection = connector.connect();
        try {
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            try {
                TextMessage reply = session.createTextMessage(new String(body, StandardCharsets.UTF_8));
                String correlation = request.getJMSCorrelationID() != null ? request.getJMSCorrelationID() : request.getJMSMessageID();
                reply.setJMSCorrelationID(correlation);
                for (Map.Entry<String, Object> h : headers.entrySet()) {
                    Object v = h.getValue();
                    if (v instanceof Boolean) {
                        reply.setBooleanProperty(h.getKey(), (Boolean) v);
                    } else if (v instanceof Integer) {
                        reply.setIntProperty(h.getKey(), (Integer) v);
                    } else if (v instanceof Long) {
                        reply.setLongProperty(h.getKey(), (Long) v);
                    } else if (v != null) {
                        reply.setStringProperty(h.getKey(), v.toString());
                    }
                }
                MessageProducer producer = session.createProducer(dest);
                producer.send(reply);
                producer.close();
            } finally {
                session.close();
            }
        } finally {
            connector.disconnect();
        }
    }

    private class ReplyStream extends ByteArrayOutputStream {
        private boolean sent;

        @Override
        public void close() throws IOException {
            if (sent) {
                return;
            }
            sent = true;
            try {
                send(toByteArray());
            } catch (JMSException e) {
                throw new IOException("Cannot send JMS reply: " + e.getMessage(), e);
            }
        }
    }
}
