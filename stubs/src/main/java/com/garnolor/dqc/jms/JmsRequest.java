// Stand-in for the host's JmsRequest: a received JMS message (text or bytes) as a request. Its
// properties are the headers; the identity is the server user named by the message's JMSXUserID
// property, when the connector knows the server's users.
package com.garnolor.dqc.jms;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.dqc.commons.security.UserRegistry;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

public class JmsRequest implements IJmsRequest {

    private static final AtomicLong CORRELATION_IDS = new AtomicLong();

    private final Message message;
    private final UserRegistry users;
    private final long correlationId = CORRELATION_IDS.incrementAndGet();

    public JmsRequest(Message message) {
        this(message, null);
    }

    /**
     * @param message the message
     * @param users the server's users, to resolve JMSXUserID; null for none
     */
    public JmsRequest(Message message, UserRegistry users) {
        this.message = message;
        this.users = users;
    }

    @Override
    public Message getMessage() {
        return message;
    }

    /**
     * @return the message body as text (bytes messages read as UTF-8)
     * @throws IOException when the message cannot be read
     */
    public String getText() throws IOException {
        try {
            if (message instanceof TextMessage) {
                return ((TextMessage) message).getText();
            }
            if (message instanceof BytesMessage) {
                BytesMessage bm = (BytesMessage) message;
                bm.reset();
                byte[] bytes = new byte[(int) bm.getBodyLength()];
                bm.readBytes(bytes);
                return new String(bytes, StandardCharsets.UTF_8);
            }
            throw new IOException("Unsupported JMS message type " + message.getClass().getName());
        } catch (JMSException e) {
            throw new IOException(e);
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        String text = getText();
        return new ByteArrayInputStream(text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public Object getRequestHeader(String name) {
        try {
            return message.getObjectProperty(name);
        } catch (JMSException e) {
            return null;
        }
    }

    /** @return names of the message properties */
    public Set<String> getRequestHeaders() {
        Set<String> names = new LinkedHashSet<>();
        try {
            for (Enumeration<?> en = message.getPropertyNames(); en.hasMoreElements();) {
                names.add(String.valueOf(en.nextElement()));
            }
        } catch (JMSException e) {
            return Collections.emptySet();
        }
        return names;
    }

    @Override
    public IIdentity getUserIdentity() {
        if (users == null) {
            return null;
        }
        Object user = getRequestHeader("JMSXUserID");
        return user == null ? null : users.getIdentity(user.toString());
    }

    @Override
    public Long getCorrelationId() {
        return correlationId;
    }
}
