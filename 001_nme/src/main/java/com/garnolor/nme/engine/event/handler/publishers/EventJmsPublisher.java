/*
 * Publishes each change message as a JMS text message to a destination that is looked up by name
 * through a configured connector. The setters supply the configuration. createRuntime checks the
 * two required names, and the runtime constructor resolves the provider service, the connector and
 * the destination once, then validates the encoding and content type. Each session opens its own
 * connection, non-transacted session and producer, and must be closed to release them and
 * disconnect the connector. Every message gets a Content-Type property and the configured typed
 * headers before it is sent.
 */
package com.garnolor.nme.engine.event.handler.publishers;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.expressions.model.util.IExpressionExecutionContext;
import com.garnolor.dqc.jms.IJmsProviderService;
import com.garnolor.dqc.jms.JmsConnector;
import com.garnolor.dqc.jms.JmsOutputParam;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeExecutionException;
import com.garnolor.nme.core.events.process.INmeDataChangeEventFormat;
import com.garnolor.nme.core.events.process.INmeEventPublisher;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.NmeEntityId;

import java.util.function.Function;
import java.util.function.Predicate;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class EventJmsPublisher extends TransformerPublisher {

  private String connectionName;
  private String destination;
  /**
   * Used twice: the runtime constructor validates it, and publish appends it as the charset suffix
   * of the Content-Type property.
   */
  private String encoding = "UTF-8";
  private String contentType = "text/plain";
  /**
   * Optional typed message properties. When null, publish sets only the Content-Type property.
   */
  private JmsOutputParam[] headers;

  /**
   * Rejects a missing connection name or destination at configuration time, so the runtime
   * constructor can use both without null checks. The constructor checks encoding and content type
   * later.
   */
  private INmeEventPublisher.INmeEventPublisherRuntime createRuntime(Function<NmeEntityId, INmeDataChangeEventFormat> getEntityEventFormat, ILogger logger,
                                                  INmeConfigContext ctx) throws NmeConfigException {
    if (connectionName == null) {
      throw new NmeConfigException(ctx, "Connection name cannot be null.");
    }
    if (destination == null) {
      throw new NmeConfigException(ctx, "Destination cannot be null.");
    }
    return new EventJmsPublisherRuntime(ctx, getEntityEventFormat, logger);
  }

  @Override
  public INmeEventPublisher.INmeEventPublisherRuntime createRuntime(Function<NmeEntityId, INmeDataChangeEventFormat> getEntityEventFormat,
                                                 Predicate<NmeEntityId> isInputed, ILogger logger, INmeConfigContext ctx, INmeDataModel dataModel) throws NmeConfigException {
    // isInputed and dataModel are ignored by this publisher.
    return this.createRuntime(getEntityEventFormat, logger, ctx);
  }

  private class EventJmsPublisherRuntime extends TransformerPublisher.TransformerPublisherRuntime {

    private final IJmsProviderService jmsProvider;
    private final JmsConnector jmsConnector;
    /**
     * Shadows the outer destination name and holds the object that name resolves to through JNDI.
     */
    private final Destination destination;

    private EventJmsPublisherRuntime(INmeConfigContext ctx, Function<NmeEntityId, INmeDataChangeEventFormat> getEntityEventFormat,
                                     ILogger logger) throws NmeConfigException {
      super(ctx, getEntityEventFormat, logger);

      try {
        // A null service means no JMS provider is registered with the configuration context, so no
        // connector can be resolved.
        this.jmsProvider = ctx.getComponentService(IJmsProviderService.class);
        if (this.jmsProvider == null) {
          throw new NmeConfigException(ctx, "Jms Provider Service not available.");
        }
        // The connector is found by the configured name, and null means no connector has that
        // name.
        this.jmsConnector = this.jmsProvider.findConnector(EventJmsPublisher.this.connectionName);
        if (this.jmsConnector == null) {
          throw new NmeConfigException(ctx, "Specified connection name " + EventJmsPublisher.this.connectionName + " does not exist.");
        }
        InitialContext initialContext = this.jmsConnector.getInitialContext();
        // The name is resolved in the connector's own naming context, and a NamingException from
        // the lookup becomes a configuration error.
        this.destination = (Destination) initialContext.lookup(EventJmsPublisher.this.destination);
      } catch (NamingException e) {
        throw new NmeConfigException(ctx, e);
      }

      // Only whether the charset name resolves matters here, and the conversion result is
      // discarded. Catching Throwable also turns a null encoding from the setter into the same
      // configuration error.
      try {
        "".getBytes(EventJmsPublisher.this.encoding);
      } catch (Throwable e) {
        throw new NmeConfigException(ctx, "The specified encoding " + EventJmsPublisher.this.encoding + " is not valid.", e);
      }

      // The setter accepts null, so the default is no guarantee and this check is still needed.
      if (EventJmsPublisher.this.contentType == null) {
        throw new NmeConfigException(ctx, "Content type cannot be null.");
      }
    }

    @Override
    public INmeEventPublisher.INmeEventPublisherRuntime.INmeEventPublisherSession createSession(IExpressionExecutionContext ctx) throws Exception {
      return new EventJmsPublisherSession(ctx);
    }

    private class EventJmsPublisherSession extends TransformerPublisher.TransformerPublisherRuntime.TransformerPublisherSession {

      final private Connection connection;
      final private Session session;
      final private MessageProducer producer;

      private EventJmsPublisherSession(IExpressionExecutionContext ctx) throws NmeExecutionException {
        super(ctx);
        try {
          // connect must run before getConnection so the connector has a live connection to hand
          // out. close undoes it with disconnect.
          EventJmsPublisherRuntime.this.jmsConnector.connect();
          this.connection = EventJmsPublisherRuntime.this.jmsConnector.getConnection();
          // Non-transacted with AUTO_ACKNOWLEDGE, so each send stands alone and nothing has to be
          // committed.
          this.session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
          this.producer = session.createProducer(EventJmsPublisherRuntime.this.destination);
        } catch (JMSException e) {
          throw new NmeExecutionException("Cannot create JMS connection to '" + EventJmsPublisher.this.connectionName + "'", e);
        }
      }

      @Override
      public void close() throws Exception {
        // Resources are released in the reverse order of creation, with the connector disconnected
        // last.
        producer.close();
        session.close();
        connection.close();
        EventJmsPublisherRuntime.this.jmsConnector.disconnect();
      }

      @Override
      public void publish(NmeEntityId entity, String message) throws Exception {
        TextMessage m = session.createTextMessage(message);
        // For example, the defaults give the property value "text/plain; charset=UTF-8".
        m.setStringProperty("Content-Type", EventJmsPublisher.this.contentType + "; charset=" + EventJmsPublisher.this.encoding);
        if (EventJmsPublisher.this.headers != null) {
          for (JmsOutputParam param : EventJmsPublisher.this.headers) {
            // Header values are stored as strings and converted per declared type. An INT of "42"
            // becomes 42, and a non-numeric INT or LONG value throws NumberFormatException.
            // Boolean.valueOf yields true only for "true" in any case, so "yes" becomes false.
            switch (param.getType()) {
              case STRING:
                m.setStringProperty(param.getName(), param.getValue());
                break;
              case INT:
                m.setIntProperty(param.getName(), Integer.valueOf(param.getValue()));
                break;
              case LONG:
                m.setLongProperty(param.getName(), Long.valueOf(param.getValue()));
                break;
              case BOOLEAN:
                m.setBooleanProperty(param.getName(), Boolean.valueOf(param.getValue()));
                break;
              // Header types other than the four handled are skipped without setting a property.
              default:
                break;
            }
          }
        }
        producer.send(m);
      }
    }
  }

  public void setConnectionName(String connectionName) {
    this.connectionName = connectionName;
  }

  public void setDestination(String destination) {
    this.destination = destination;
  }

  public void setEncoding(String encoding) {
    this.encoding = encoding;
  }

  public void setContentType(String contentType) {
    this.contentType = contentType;
  }

  public void setHeaders(JmsOutputParam[] headers) {
    this.headers = headers;
  }
}
