/*
 * Converts lists of stream messages into batch-load input. A transformer is created with a
 * function mapping a string to an optional entity. It is started, then fed lists of messages
 * together with a batch-load receiver, and finally stopped.
 */
package com.garnolor.nme.core.stream;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.batch.INmeBatchLoadDataReceiver;
import com.garnolor.nme.core.model.INmeEntityBase;

import java.io.InputStream;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

public interface INmeStreamMessageTransformerConfig {
    INmeStreamMessageTransformer createTransformer(Function<String,Optional<INmeEntityBase>> entityGetter, INmeConfigContext configContext) throws NmeConfigException;

    interface INmeStreamMessageTransformer {
        void start() throws NmeException;
        void stop() throws NmeException;
        void transform(List<INmeStreamMessage> messages, INmeBatchLoadDataReceiver receiver) throws NmeException;
    }

    /**
     * A single incoming message that can be read as text or as an input stream and carries named
     * headers. Its acknowledge method may throw any exception.
     */
    interface INmeStreamMessage {
        String getMessageId() throws NmeException;
        String getText() throws NmeException;
        InputStream getInputStream() throws NmeException;

        Set<String> getHeaderNames();
        Object getHeader(String headerName);

        void acknowledge() throws Exception;
    }
}
