/*
 * Wraps one Salesforce change event, already rendered as JSON text, for the stream transformer. It
 * exposes only that text, with no input stream, message id or headers. On acknowledge it hands its
 * replay id, as a decimal string, to the callback supplied by the session that received it.
 */
package com.garnolor.nme.internal.engine.stream;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.stream.INmeStreamMessageTransformerConfig;

import java.io.InputStream;
import java.util.Collections;
import java.util.Set;
import java.util.function.Consumer;

public class NmeSalesforceMessage implements INmeStreamMessageTransformerConfig.INmeStreamMessage {
    final Consumer<String> ack;

    final String message;

    final long replayId;


    @Override
    public String getText() throws NmeException {
        return message;
    }

    @Override
    public InputStream getInputStream() throws NmeException {
        return null;
    }


    @Override
    public String getMessageId() throws NmeException {
        return null;
    }

    @Override
    public Set<String> getHeaderNames() {
        return Collections.emptySet();
    }

    @Override
    public Object getHeader(String headerName) {
        return null;
    }


    /**
     * The replay id is converted to text (1234 becomes "1234") and passed to the callback; any
     * exception the callback throws propagates to the caller.
     */
    @Override
    public void acknowledge() throws Exception {
        ack.accept(Long.toString(replayId));
    }

    public NmeSalesforceMessage(Consumer<String> ack, String message, long replayId) {
        this.ack = ack;
        this.message = message;
        this.replayId = replayId;
    }
}
