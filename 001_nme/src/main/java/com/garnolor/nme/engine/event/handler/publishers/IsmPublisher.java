/*
 * Sends each change event as an XML document over a fresh TCP socket to a configured host and
 * port. For every event, compileMessage builds an element named after the event's entity, holding
 * metadata and the non-null new attribute values. It wraps that element in an mdc.Event root whose
 * targetSystem attribute is evaluated from an expression template. sendMessage serializes the root
 * as indented UTF-8, writes it behind a four-byte length prefix, and waits for one byte of reply.
 * Sessions hold only the target-system template session and release nothing on close.
 */
package com.garnolor.nme.engine.event.handler.publishers;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.util.DateUtil;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.dqc.commons.util.xml.IndentingXmlWriter;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.dqc.commons.util.xml.XmlPrinter;
import com.garnolor.dqc.commons.util.xml.XmlWriter;
import com.garnolor.dqc.expressions.model.data.ObjectAttributeInfo;
import com.garnolor.dqc.expressions.model.util.IExpressionEvaluationContext;
import com.garnolor.dqc.expressions.model.util.IExpressionExecutionContext;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.events.process.INmeDataChangeEventFormat;
import com.garnolor.nme.core.events.process.INmeEventPublisher;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.NmeEntityId;
import com.garnolor.nme.engine.event.handler.publishers.transformers.ExpressionTemplateTransformer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Date;
import java.util.function.Function;
import java.util.function.Predicate;

import org.w3c.dom.Element;

public class IsmPublisher implements INmeEventPublisher {
  private static final String NS = "http://www.iwaysoftware.com/mdc";

  /**
   * Default port used when the setter is not called. Together with host, it is used to open a new
   * socket per event.
   */
  private int port = 2223;

  private String host = "localhost";

  private ExpressionTemplateTransformer targetSystem = new ExpressionTemplateTransformer();

  public void setPort(int port) {
    this.port = port;
  }

  public void setHost(String host) {
    this.host = host;
  }

  /**
   * Only the template text is stored here. It is compiled into a runtime when the publisher
   * runtime is created.
   */
  public void setTargetSystem(String targetSystem) {
    this.targetSystem.setTemplate(targetSystem);
  }

  @Override
  public INmeEventPublisherRuntime createRuntime(Function<NmeEntityId, INmeDataChangeEventFormat> getEntityEventFormat,
                                                 Predicate<NmeEntityId> isInputed, ILogger logger, INmeConfigContext ctx, INmeDataModel dataModel) throws NmeConfigException {
    // The event formats, isInputed and the data model are not used. Every event passed to a
    // session is sent.
    return new IsmPublisher.Instance(ctx, logger);
  }

  private class Instance extends NmeEventPublisherRuntimeBase {

    private final ExpressionTemplateTransformer.ExpressionTemplateTransformerRuntime targetSystem;

    private Instance(INmeConfigContext ctx, ILogger logger) throws NmeConfigException {
      super(logger);
      // The target-system template is compiled once per runtime, so a bad template fails
      // configuration rather than publishing.
      this.targetSystem = IsmPublisher.this.targetSystem.createRuntime(ctx);
    }

    @Override
    public IsmPublisher.Instance.Session createSession(IExpressionExecutionContext ctx) {
      return new IsmPublisher.Instance.Session(ctx);
    }

    private class Session implements INmeEventPublisherRuntime.INmeEventPublisherSession {
      private final ExpressionTemplateTransformer.ExpressionTemplateTransformerRuntime.ExpressionTemplateTransformerSession targetSystem;

      private Session(IExpressionExecutionContext ctx) {
        this.targetSystem = Instance.this.targetSystem.createSession(ctx);
      }

      @Override
      public void publish(Iterable<INmeDataChangeEventFormat.INmeDataChangeEvent> events, IExpressionEvaluationContext ctx) throws Exception {
        // Events are sent one at a time, each over its own connection. An exception stops the
        // batch, and the remaining events are not sent.
        for (INmeDataChangeEventFormat.INmeDataChangeEvent event : events) {
          this.sendMessage(this.compileMessage(ctx, event));
        }
      }

      private void sendMessage(Element message) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // The message is serialized fully into memory first, because the length prefix must be
        // known before writing. Serialization errors leave as an unchecked
        // WrappingRuntimeException rather than IOException.
        try {
          XmlWriter w = new IndentingXmlWriter(baos, "UTF-8", "    ");
          XmlPrinter.printXml(message, w);
          w.close();
        } catch (Exception e) {
          throw new WrappingRuntimeException("Failed to serialize XML: " + e, e);
        }

        byte[] buff = baos.toByteArray();
        // try-with-resources closes the socket after the reply read, whether the send succeeds or
        // fails.
        try (Socket sock = new Socket(IsmPublisher.this.host, IsmPublisher.this.port)) {
          DataOutputStream dos = new DataOutputStream(sock.getOutputStream());
          // writeInt emits four big-endian bytes. For example, a 300-byte document is preceded by
          // 00 00 01 2C.
          dos.writeInt(buff.length);
          dos.write(buff);
          dos.flush();
          // Half-closing the output signals the end of the message to the peer while leaving input
          // open for its reply.
          sock.shutdownOutput();

          try {
            // waits for the peer's answer; its content and any failure are ignored
            sock.getInputStream().read();
          } catch (Throwable e) {
          }
        }
      }

      private Element compileMessage(IExpressionEvaluationContext ctx, INmeDataChangeEventFormat.INmeDataChangeEvent event) {
        // All metadata and column values are read through this accessor from the event's own
        // format.
        INmeDataChangeEventFormat.INmeDataChangeEventAccessor accessor = event.getFormat().createDataAccessor();
        // The entity meta value becomes the element's local name, so it must be a valid XML name
        // or createElementNS throws a DOMException.
        Element el = XmlDomUtil.createNewDocument().createElementNS("http://www.iwaysoftware.com/mdc", accessor.getMetaValue(event, "entity").toString());
        Element metadata = XmlDomUtil.appendNewElementNs(el, "http://www.iwaysoftware.com/mdc", "", "metadata");
        XmlDomUtil.appendText(XmlDomUtil.appendNewElementNs(metadata, "http://www.iwaysoftware.com/mdc", "", "changeType"),
                accessor.getMetaValue(event, "event_type").toString());
        XmlDomUtil.appendText(XmlDomUtil.appendNewElementNs(metadata, "http://www.iwaysoftware.com/mdc", "", "recordId"),
                accessor.getMetaValue(event, "id").toString());
        String layer = accessor.getMetaValue(event, "layer").toString();
        XmlDomUtil.appendText(XmlDomUtil.appendNewElementNs(metadata, "http://www.iwaysoftware.com/mdc", "", "layer"), layer);
        // Only the instance and master layers get an extra element: origin for instance,
        // masterView for master. Other layers carry just the layer name.
        if ("instance".equals(layer)) {
          XmlDomUtil.appendText(XmlDomUtil.appendNewElementNs(metadata, "http://www.iwaysoftware.com/mdc", "", "origin"),
                  accessor.getMetaValue(event, "origin").toString());
        } else if ("master".equals(layer)) {
          XmlDomUtil.appendText(XmlDomUtil.appendNewElementNs(metadata, "http://www.iwaysoftware.com/mdc", "", "masterView"),
                  accessor.getMetaValue(event, "master_view").toString());
        }

        Element attrs = XmlDomUtil.appendNewElementNs(el, "http://www.iwaysoftware.com/mdc", "", "attributes");
        // One child element per column with a non-null new value, named after the column. Null
        // values are omitted entirely. Dates use DateUtil.formatUsDate and all other values use
        // toString.
        for (ObjectAttributeInfo col : event.getDataFormat().getColumns()) {
          Object value = accessor.getNewValue(event, col.getName());
          if (value != null) {
            if (value instanceof Date) {
              Element att = XmlDomUtil.appendNewElementNs(attrs, "http://www.iwaysoftware.com/mdc", "", col.getName());
              XmlDomUtil.appendText(att, DateUtil.formatUsDate((Date) value));
            } else {
              Element att = XmlDomUtil.appendNewElementNs(attrs, "http://www.iwaysoftware.com/mdc", "", col.getName());
              XmlDomUtil.appendText(att, value.toString());
            }
          }
        }

        // The root is created in the same document as el, so el can be appended without importing
        // it.
        Element root = el.getOwnerDocument().createElementNS("http://www.iwaysoftware.com/mdc", "mdc.Event");
        root.appendChild(el);
        // The attribute value is evaluated per event against the current evaluation context.
        if (this.targetSystem != null) {
          root.setAttribute("targetSystem", this.targetSystem.evaluate(event, ctx));
        }

        return root;
      }

      @Override
      public void close() {
      }
    }
  }
}
