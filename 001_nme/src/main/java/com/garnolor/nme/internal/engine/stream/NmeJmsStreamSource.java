/*
 * Consumes messages from a JMS destination and hands them out one by one as stream messages. The
 * constructor checks the configuration and resolves a named JMS connector from the component
 * service. Each createSession looks up the destination through the connector's naming context and
 * opens a started, non-transacted consumer session. receive wraps each message in a JmsRequest and
 * an NmeJmsMessage, and the consumer of these messages acknowledges each one itself.
 */
package com.garnolor.nme.internal.engine.stream;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.jms.IJmsProviderService;
import com.garnolor.dqc.jms.JmsConnector;
import com.garnolor.dqc.jms.JmsRequest;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.stream.INmeStreamMessageTransformerConfig;
import com.garnolor.nme.core.stream.INmeStreamSourceConfig;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.engine.stream.JmsStreamSource;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * JMS consumer which produces DQC JMS request objects with all JMS info in headers
 */
public class NmeJmsStreamSource implements INmeStreamSourceConfig.INmeStreamSource{

	private final ILogger logger;
	private final IJmsProviderService jmsProvider;
	private final JmsConnector jmsConnector;
	private final String destinationName;
	private final String messageSelector;

	/**
	 * Validation runs at configuration time, so a missing connection name, destination, provider
	 * service or unknown connector fails with NmeConfigException before any session is created.
	 */
	public NmeJmsStreamSource(JmsStreamSource config, INmeConfigContext configCtx) throws NmeConfigException {
		this.logger = configCtx.getLogger();
		this.destinationName = config.getInputDestination();
		this.messageSelector = config.getMessageSelector();
		NmeConfigUtil.assertNotEmpty(config.getConnectionName(), "JmsStreamSource is missing connectionName.",configCtx);
		NmeConfigUtil.assertNotEmpty(config.getInputDestination(),"JmsStreamSource is missing inputDestination.", configCtx);
		this.jmsProvider = configCtx.getComponentService(IJmsProviderService.class);
		NmeConfigUtil.assertNotNull(this.jmsProvider,"Jms Provider Service not available.", configCtx);
		try {
			this.jmsConnector = this.jmsProvider.findConnector(config.getConnectionName());
			NmeConfigUtil.assertNotNull(this.jmsConnector, "Specified connection name "+ config.getConnectionName()+ " does not exist.", configCtx);
		} catch (NamingException e) {
			throw new NmeConfigException(configCtx, e);
		}
	}

	@Override
	public INmeStreamSourceConfig.INmeStreamSourceSession createSession() throws NmeException {
		try {
			InitialContext ctx = this.jmsConnector.getInitialContext();
			// The destination is resolved by name for each new session rather than once at
			// construction.
			Destination destination = (Destination) ctx.lookup(this.destinationName);
			return new NmeJmsStreamSourceSession(destination);
		} catch (NamingException e) {
			throw new NmeException(e);
		}
	}

	private class NmeJmsStreamSourceSession implements INmeStreamSourceConfig.INmeStreamSourceSession {

		private final Connection connection;
		private final Session session;
		private final MessageConsumer consumer;

		public NmeJmsStreamSourceSession(Destination destination) throws NmeException {
			try {
				this.connection = NmeJmsStreamSource.this.jmsConnector.connect();
				this.connection.start();
				// Client acknowledgement means messages are confirmed only when
				// NmeJmsMessage.acknowledge is called.
				this.session = this.connection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
				// A null selector consumes every message on the destination; a non-null one is
				// passed to JMS as a message selector.
				if (NmeJmsStreamSource.this.messageSelector != null) {
					this.consumer = this.session.createConsumer(destination, NmeJmsStreamSource.this.messageSelector);
				} else {
					this.consumer = this.session.createConsumer(destination);
				}
			} catch (JMSException e) {
				throw new NmeException("JMS consumer cannot create connection to " + destination, e);
			}
		}

		@Override
		public void dispose() {
			try {
				// Closing goes through the shared connector; a failure is only logged, so dispose
				// never throws.
				NmeJmsStreamSource.this.jmsConnector.close();
			} catch (JMSException e) {
				NmeJmsStreamSource.this.logger.warn("Cannot close JmsConsumer", e);
			}
		}

		@Override
		public INmeStreamMessageTransformerConfig.INmeStreamMessage receive(long timeoutMs) throws NmeException {
			try {
				// Blocks up to timeoutMs waiting for a message.
				Message message = this.consumer.receive(timeoutMs);
				// Null means no message arrived before the timeout; callers must treat null as an
				// empty poll, not as end of stream.
				if (message == null) {
					return null;
				}
				JmsRequest request = new JmsRequest(message);
				return new NmeJmsMessage(request);
			} catch (JMSException e) {
				throw new NmeException(e);
			}
		}

		@Override
		public void afterBatch() {
			//nothing to do here
		}
	}

}
