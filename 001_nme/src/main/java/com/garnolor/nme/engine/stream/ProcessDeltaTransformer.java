/*
 * Turns XML stream messages into records for a batch load receiver. createTransformer rejects
 * empty path items and builds the inner transformer, which splits requestPath into an expected
 * root element name and the child steps below it. For each message, transform parses the text,
 * walks down that path to the request element, and treats each child element as one record whose
 * local name picks the entity and whose own child elements become column values, with configured
 * message headers added as further columns.
 */
package com.garnolor.nme.engine.stream;

import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.NmeExecutionException;
import com.garnolor.nme.core.batch.INmeBatchLoadDataReceiver;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.stream.INmeStreamMessageTransformerConfig;
import com.garnolor.nme.core.stream.NmeStreamMessageHeaderColumn;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.internal.engine.services.handlers.ServiceUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class ProcessDeltaTransformer implements INmeStreamMessageTransformerConfig {

    /**
     * First item is the expected root element name, the rest are child names to descend through;
     * null or empty means the root itself holds the records.
     */
    private String[] requestPath;
    /**
     * Maps message headers to record columns; empty by default, so no header columns are added
     * unless configured.
     */
    private NmeStreamMessageHeaderColumn[] headers = new NmeStreamMessageHeaderColumn[0];

    public NmeStreamMessageHeaderColumn[] getHeaders() {
        return headers;
    }

    public void setHeaders(NmeStreamMessageHeaderColumn[] headers) {
        this.headers = headers;
    }

    public String[] getRequestPath() {
        return requestPath;
    }

    public void setRequestPath(String[] requestPath) {
        this.requestPath = requestPath;
    }

    @Override
    public INmeStreamMessageTransformer createTransformer(Function<String, Optional<INmeEntityBase>> getEntityType, INmeConfigContext configCtx) throws NmeConfigException {
        // A null requestPath is allowed and skips this check.
        if (requestPath != null) {
            for (String pathItem : requestPath) {
                NmeConfigUtil.assertNotEmpty(pathItem, "requestPath contains empty path item", configCtx);
            }
        }
        return new NmeProcessDeltaTransformerImpl(this, getEntityType, configCtx);
    }


    private static class NmeProcessDeltaTransformerImpl implements INmeStreamMessageTransformer {

        private final Function<String, Optional<INmeEntityBase>> getEntityType;
        private final String rootElName;
        private final String[] requestPath;
        private final NmeStreamMessageHeaderColumn[] headers;

        public NmeProcessDeltaTransformerImpl(ProcessDeltaTransformer bean, Function<String, Optional<INmeEntityBase>> getEntityType, INmeConfigContext configCtx) {
            this.getEntityType = getEntityType;
            this.headers = bean.getHeaders();
            if (bean.getRequestPath() != null && bean.getRequestPath().length > 0) {
                rootElName = bean.getRequestPath()[0];
                // For example, ["Envelope", "Body", "request"] gives root "Envelope" and steps
                // ["Body", "request"]; a one-item path gives an empty step list, so the root
                // itself is the request element.
                requestPath = Arrays.copyOfRange(bean.getRequestPath(), 1, bean.getRequestPath().length);
            } else {
                rootElName = null;
                requestPath = null;
            }
        }

        @Override
        public void start() {

        }

        @Override
        public void stop() {

        }

        @Override
        public void transform(List<INmeStreamMessage> messages, INmeBatchLoadDataReceiver receiver) throws NmeException {
            for (INmeStreamMessage m : messages) {
                try {
                    processMessage(m, receiver);
                } catch (Throwable t) {
                    // The first failing message stops the loop; records from earlier messages, and
                    // earlier records of this message, have already gone to the receiver.
                    throw new NmeException("Failed to transform message with id " + m.getMessageId(), t);
                }
            }
        }

        private void processMessage(INmeStreamMessage message, INmeBatchLoadDataReceiver receiver) throws SAXException, IOException, NmeException {
            Element requestEl = XmlDomUtil.createRootElementFromString(message.getText());
            if (rootElName != null) {
                requestEl = findProcessDeltaElement(requestEl);
            }

            for (Element recordEl : XmlDomUtil.getChildElements(requestEl)) {
                String entityName = recordEl.getLocalName();
                Optional<INmeEntityBase> type = getEntityType.apply(entityName);
                if (!type.isPresent()) {
                    // An element the lookup cannot map aborts the whole message rather than being
                    // skipped.
                    throw new NmeExecutionException("Element \"{0}\" does not map to any instance entity", new Object[]{entityName});
                }

                Map<String, Object> recordData = new HashMap<>();
                for (Element kid : XmlDomUtil.getChildElements(recordEl)) {
                    String name = kid.getLocalName();
                    String value = XmlDomUtil.getTextFromChilds(kid);

                    // Only source_timestamp is parsed as a date; every other column keeps its raw
                    // text.
                    if ("source_timestamp".equals(name)) {
                        recordData.put(name, ServiceUtil.parseSoapOrUsDate(value));
                    } else {
                        recordData.put(name, value);
                    }
                }

                // add header-derived values
                for (NmeStreamMessageHeaderColumn header : headers) {
                    // Header values are put after the element values, so a header column replaces
                    // a child element of the same name.
                    Object value = message.getHeader(header.getHeader());
                    recordData.put(header.getColumn(), value);
                }

                // The resolved entity's name is used, which may differ from the element's local
                // name.
                receiver.addRecord(type.get().getName(), recordData);
            }
        }

        private Element findProcessDeltaElement(Element el) throws NmeExecutionException {
            if (!rootElName.equals(el.getLocalName())) {
                throw new NmeExecutionException("Message does not have root element {0}", new Object[]{rootElName});
            }
            // Each step after the root is followed through a single child of the given name.
            for (String pathItem : requestPath) {
                el = XmlDomUtil.getSingleChild(el, pathItem, true);
            }
            return el;
        }
    }
}
