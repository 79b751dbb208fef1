/*
 * Exposes the engine's services over JMS. startup stores the executor and config context, then
 * calls startJms unless read/write-mode gating keeps it off. startJms registers a
 * SimpleJmsRequestHandler under the key connectionName/inputDestName; for each message it reads a
 * service name, runs the service through the executor and writes the result back via the "JMS"
 * message format. When an HTTP dispatcher exists and a path prefix is set, an HttpHandler is also
 * mounted that renders service info, a WSDL or a service list. stop removes both registrations,
 * and all setters must run before startup because startJms reads the configured values.
 */
package com.garnolor.nme.internal.engine.services.endpoints;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.reflect.ObjectUtils;
import com.garnolor.dqc.jms.IJmsProviderService;
import com.garnolor.dqc.jms.IJmsRequest;
import com.garnolor.dqc.jms.IJmsRequestHandler;
import com.garnolor.dqc.jms.IJmsResponse;
import com.garnolor.dqc.jms.IJmsService;
import com.garnolor.dqc.jms.JmsConnector;
import com.garnolor.dqc.jms.JmsOutputParam;
import com.garnolor.dqc.jms.JmsResponse;
import com.garnolor.dqc.jms.SimpleJmsRequestHandler;
import com.garnolor.dqc.jms.config.JmsConnectionResource;
import com.garnolor.dqc.web.IHttpDispatcher;
import com.garnolor.dqc.web.IWebRequest;
import com.garnolor.dqc.web.IWebRequestHandler;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.INmeReadWriteModeSwitcher;
import com.garnolor.nme.core.INmeReadWriteModeSwitcher.ReadWriteMode;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.security.INmeServiceRequestInfo;
import com.garnolor.nme.core.services.INmeService;
import com.garnolor.nme.core.services.INmeServiceEndpoint;
import com.garnolor.nme.core.services.INmeServiceEndpointInfo;
import com.garnolor.nme.core.services.INmeServiceExecutor;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.internal.engine.services.endpoints.INmeMessageFormatFactory.INmeMessageFormat;
import com.garnolor.nme.internal.engine.services.endpoints.INmeMessageFormatFactory.INmeServiceOutput;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.w3c.dom.Element;

public class JmsEndpoint implements INmeServiceEndpoint {

	public static final String ENDPOINT_TYPE = "JMS";

	/**
	 * Source of the "JMS" message format used by both the JMS service and the HTTP info handler;
	 * getEndpointInfo also checks its class to decide on WSDL links.
	 */
	private INmeMessageFormatFactory format;
	private String connectionName;
	private String inputDestName;
	private String outputDestName;
	private JmsOutputParam[] outputParams;
	/**
	 * Passed unchanged to the dispatcher on both addHandler and removeHandler, so the same value
	 * must be in place at start and at stop.
	 */
	private String listenerNames = "all";
	/**
	 * When null, startJms registers no HTTP handler and stop skips removing one.
	 */
	private String pathPrefix;
	private INmeConfigContext ctx;
	private INmeServiceExecutor executor;
	private IJmsProviderService jmsProvider;
	/**
	 * When true, JMS runs only while the read/write switcher is not read-only, and a listener
	 * starts and stops it on mode changes.
	 */
	private boolean activityByReadWriteMode = false;
	
	@Override
	public void startup(INmeServiceExecutor executor, INmeConfigContext ctx) throws NmeException {
		this.ctx = ctx;
		this.executor = executor;
		jmsProvider = ctx.getComponentService(IJmsProviderService.class);
		AssertUtil.assertNotNull(jmsProvider, "Could not find JmsProviderService");
		
		INmeReadWriteModeSwitcher rwSwitcher = ctx.getComponentService(INmeReadWriteModeSwitcher.class);
		NmeConfigUtil.assertNotNull(rwSwitcher, "INmeReadWriteModeSwitcher not found for JmsEndpoint", ctx);
		// The listener is added before the mode check, so an endpoint that starts in read-only
		// mode stays idle until afterSwitch to RW calls startJms.
		if (this.activityByReadWriteMode) {
			//only start JMS if RW mode is enabled
			rwSwitcher.addListener(new JmsEndpointRwSwitchListener(this));
			if (!rwSwitcher.isReadOnly()) {
				this.startJms();
			}
		}
		else {
			this.startJms();
		}
	}

	/**
	 * Also called by JmsEndpointRwSwitchListener after a switch to read/write, so it relies only
	 * on fields and not on startup's arguments.
	 */
	private void startJms() throws NmeConfigException {
		IJmsRequestHandler jmsHandler = createJmsRequestHandler(executor, ctx);
		// Key for the provider's handler registry: connection "broker" and destination "queue/in"
		// give "broker/queue/in"; stop builds the same key to find the handler.
		String identifier = connectionName + '/' +  inputDestName;
		jmsProvider.registerHandler(identifier, jmsHandler);

		IHttpDispatcher dispatcher = ctx.getComponentService(IHttpDispatcher.class);
		if (dispatcher != null && this.pathPrefix != null) {
			INmeMessageFormat messageFormat = format.getMessageFormat("JMS");
			//create request handler
			JmsConnectionResource connectionDef = jmsHandler.getConnector().getConnectionDefinition();
			IWebRequestHandler httpHandler = new HttpHandler(executor, messageFormat, connectionDef);
			dispatcher.addHandler(pathPrefix, true, httpHandler, listenerNames);
		}
	}
	
	@Override
	public void stop() {
		IHttpDispatcher dispatcher = ctx.getComponentService(IHttpDispatcher.class);
		if (dispatcher != null && pathPrefix != null) {
			dispatcher.removeHandler(pathPrefix, listenerNames);
		}
		String identifier = connectionName + '/' +  inputDestName;
		IJmsRequestHandler handler = jmsProvider.findHandler(identifier);
		jmsProvider.unregisterHandler(identifier, handler);
	}
	

	
	/**
	 * Resolves the named connector, then looks up the input and output destinations by JNDI name
	 * through that connector's InitialContext. A lookup NamingException is rethrown as an
	 * NmeConfigException carrying ctx.
	 */
	private IJmsRequestHandler createJmsRequestHandler(INmeServiceExecutor executor, INmeConfigContext ctx) throws NmeConfigException {
		try {
			INmeMessageFormat messageFormat = format.getMessageFormat("JMS");
			JmsConnector connector = jmsProvider.findConnector(connectionName);
			// An unknown connection name fails here, before any JNDI lookup.
			if (connector == null) {
            	throw new NmeConfigException(ctx, "Could not find JMS connection '" + connectionName + "'");
            }
            InitialContext initialContext = connector.getInitialContext();
			Destination inputDestination = (Destination) initialContext.lookup(inputDestName);
            Destination outputDestination = (Destination) initialContext.lookup(outputDestName);
            IJmsService service = new NmeJmsService(messageFormat, executor, connector, outputDestination, outputParams);
            return new SimpleJmsRequestHandler(connector, inputDestination, service);
        } catch (NamingException e) {
        	throw new NmeConfigException(ctx, e);
        }
	}
	
	public INmeMessageFormatFactory getFormat() {
		return format;
	}
	public void setFormat(INmeMessageFormatFactory format) {
		this.format = format;
	}
	public String getConnectionName() {
		return connectionName;
	}
	public void setConnectionName(String connectionName) {
		this.connectionName = connectionName;
	}
	public String getInputDestination() {
		return inputDestName;
	}
	public void setInputDestination(String inputDestinationName) {
		this.inputDestName = inputDestinationName;
	}
	public String getOutputDestination() {
		return outputDestName;
	}
	public void setOutputDestination(String outputDestinationName) {
		this.outputDestName = outputDestinationName;
	}
	public JmsOutputParam[] getOutputParameters() {
		return outputParams;
	}
	public void setOutputParameters(JmsOutputParam[] outputParams) {
		this.outputParams = outputParams;
	}
	public String getListenerNames() {
		return listenerNames;
	}
	public void setListenerNames(String listenerNames) {
		this.listenerNames = listenerNames;
	}
	public String getPathPrefix() {
		return pathPrefix;
	}
	public void setPathPrefix(String pathPrefix) {
		this.pathPrefix = pathPrefix;
	}
	public boolean getActivityByReadWriteMode() {
		return activityByReadWriteMode;
	}
	public void setActivityByReadWriteMode(boolean activityByReadWriteMode) {
		this.activityByReadWriteMode = activityByReadWriteMode;
	}
	
	
	/**
	 * Bridges one JMS connection to the executor; it holds only final references fixed when
	 * startJms builds it.
	 */
	private static class NmeJmsService implements IJmsService {
		private final INmeServiceExecutor executor;
		private final INmeMessageFormat format;
		private final JmsConnector connector;
		private final Destination outputDestination;
		private final JmsOutputParam[] outputParams;

		public NmeJmsService(INmeMessageFormat messageFormat, INmeServiceExecutor executor, JmsConnector connector, Destination outputDestination, JmsOutputParam[] outputParams) {
			this.format = messageFormat;
			this.connector = connector;
			this.outputDestination = outputDestination;
			this.executor = executor;
			this.outputParams = outputParams;
		}
		
		@Override
		public IJmsResponse createResponse(IJmsRequest request) throws JMSException {
			JmsResponse response = new JmsResponse(request.getMessage(), connector, outputDestination);
			if (outputParams != null) {
				for (JmsOutputParam p: outputParams) {
					Object value = null;
					switch (p.getType()) {
					case STRING:
						value = p.getValue();
						break;
					case INT:
						value = Integer.valueOf(p.getValue());
						break;
					case LONG:
						value = Long.valueOf(p.getValue());
						break;
					case BOOLEAN:
						value = Boolean.valueOf(p.getValue());
						break;
					}
					response.setResponseHeader(p.getName(), value);
				}
			}
			return response;
		}
		@Override
		public void handleRequest(IJmsRequest request, IJmsResponse response) throws Exception {
			try {
				String svcName = format.getServiceName(request);
				if (svcName != null && svcName.length() >= 1) {
					if (executor.isServiceDefined(svcName)) {
						Element svcInput = format.createRequest(svcName, request);
						INmeServiceOutput svcOutput = format.createResponse(svcName, response);
						// The executor fills svcOutput's element; flush comes afterwards so the
						// message format serializes the completed result exactly once.
						executor.execute(svcName, svcInput, svcOutput.getContent(), new NmeServiceJmsRequestInfo(request));
						svcOutput.flush();
					}
					else {
						throw new IllegalStateException("Service '" + svcName + "' not found");
					}
				}
				else {
					throw new IllegalStateException("Cannot get service name");
				}
			}
			catch (Exception e) {
				format.handleException(request, response, e);			
			}
		}
		
	}
	
	/**
	 * A non-static inner class, so the info it builds reads the outer endpoint's current input and
	 * output destination names.
	 */
	private class HttpHandler implements IWebRequestHandler {

		private final INmeServiceExecutor executor;
		private final INmeMessageFormat format;
		private final JmsConnectionResource connectionDef;
		
		
		public HttpHandler(INmeServiceExecutor executor, INmeMessageFormat format, JmsConnectionResource connectionDef) {
			this.executor = executor;
			this.format = format;
			this.connectionDef = connectionDef;
		}

		@Override
		public boolean handleRequest(IWebRequest request) throws Exception {
			String svcName = UrlEndec.decodeSilently(request.getPathInfo());
			if (svcName != null && svcName.length() >= 2) {
				svcName = svcName.substring(1);
				if (executor.isServiceDefined(svcName)) {
					INmeService service = executor.getService(svcName);
					JmsServiceInfo serviceInfo = new JmsServiceInfo(service, connectionDef, inputDestName, outputDestName);
					// The mere presence of a "wsdl" query parameter selects WSDL output, whatever
					// its value.
					if (request.getParameter("wsdl") != null) {
						format.renderServiceWsdl(request, serviceInfo);
					}
					else {
						format.renderServiceInfo(request, serviceInfo);
					}
				}
				else {
					throw new IllegalStateException("Service '" + svcName + "' not found");
				}
			}
			else {
				renderGeneralInfo(request);
			}
			return true;
		}

		/**
		 * Writes a UTF-8 HTML list of every service name, each linked under the dispatcher's path
		 * prefix. Closing the writer in finally also closes the request's output stream.
		 */
		private void renderGeneralInfo(IWebRequest request) throws IOException {
			request.setResponseHeader("Content-type", "text/html; charset=\"utf-8\"");
			Writer w = new OutputStreamWriter(request.getOutputStream(), StandardCharsets.UTF_8);
			try {
				w.write("<h1>The following services are available:</h1>\n<ul>");
				for (String name: this.executor.getServiceNames()) {
					w.write("<li><a href='" + request.getPathPrefix(true) + name + "'>" + name + "</a></li>\n");
				}
				w.write("</ul>");
				w.flush();
			}
			finally {
				w.close();
			}
		}
	}
	
	@Override
	public INmeServiceEndpointInfo getEndpointInfo() {
		return new INmeServiceEndpointInfo() {
			
			@Override
			public String getLabel() {
				// For example "JmsEndpoint.SoapFormat" when the factory is a SoapFormat.
				return JmsEndpoint.class.getSimpleName() + '.' + format.getClass().getSimpleName();
			}
			
			@Override
			public String getMainInfoUrl() {
				return pathPrefix;
			}
			
			@Override
			public List<NmeServiceInfoUrl> getServiceInfos(INmeService service) {
				List<NmeServiceInfoUrl> infos = new ArrayList<>();
				// Matches HttpHandler's parsing: prefix, slash, then the service name.
				infos.add(new NmeServiceInfoUrl("Service Info", pathPrefix + '/' + service.getName()));
				if (format instanceof SoapFormat) {
					infos.add(new NmeServiceInfoUrl("Service WSDL", pathPrefix + '/' + service.getName() + "?wsdl"));
				}
				return infos;
			}
		};
	}

	
	/**
	 * Gives the executor the JMS message's user identity, headers and correlation id; header
	 * values are turned into strings with ObjectUtils.toString.
	 */
	public static class NmeServiceJmsRequestInfo implements INmeServiceRequestInfo {
		private final IJmsRequest request;
		
		public NmeServiceJmsRequestInfo(IJmsRequest request) {
			this.request = request;
		}

		@Override
		public IIdentity getIdentity() {
			return request.getUserIdentity();
		}

		@Override
		public String getHeader(String name) {
			return ObjectUtils.toString(request.getRequestHeader(name));
		}

		@Override
		public Long getCorrelationId() {
			return request.getCorrelationId();
		}
		
	}
	
	private static class JmsEndpointRwSwitchListener implements INmeReadWriteModeSwitcher.INmeReadWriteModeSwitchListener {

		private final JmsEndpoint endpoint;
		
		public JmsEndpointRwSwitchListener(JmsEndpoint endpoint) {
			this.endpoint = endpoint;
		}
		
		@Override
		public void beforeSwitch(ReadWriteMode targetMode) {
			// The endpoint is stopped before read-only mode takes effect, so no message is handled
			// once the switch is done.
			if (targetMode == ReadWriteMode.RO) {
				this.endpoint.stop();
			}
		}

		@Override
		public void afterSwitch(ReadWriteMode targetMode) {
			// JMS is restarted only once read/write mode is in place. A configuration failure is
			// logged as a warning rather than thrown, so the mode switch is not interrupted.
			if (targetMode == ReadWriteMode.RW) {
				try {
					this.endpoint.startJms();
				} catch (NmeConfigException e) {
					this.endpoint.ctx.getLogger().warn("Cannot start JMS endpoint " + this.endpoint.connectionName + "/" + this.endpoint.inputDestName, e);
				}
			}
		}
	}
}
