/*
 * Describes one service reachable over JMS for the info and WSDL renderers. Name and schemas are
 * passed through to the INmeService, while the service URI and JNDI details come from the
 * destination names and the connection definition. The constructor splits the connection's JNDI
 * properties into provider URL, initial-context factory and the remaining parameters.
 */
package com.garnolor.nme.internal.engine.services.endpoints;

import com.garnolor.dqc.jms.config.JmsConnectionResource;
import com.garnolor.nme.core.services.INmeService;
import com.garnolor.nme.core.services.IServiceInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;

import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaComplexType;

public class JmsServiceInfo implements IServiceInfo {

	private INmeService service;
	private JmsConnectionResource connectionDef;
	private String inputDestination;
	private String outputDestination;
	private Properties jndiContextParams;
	private String jndiUrl;
	private String jndiInitialContextFactory;
	
	public JmsServiceInfo(INmeService service, JmsConnectionResource connectionDef, String inputDestination, String outputDestination) {
		this.service = service;
		this.connectionDef = connectionDef;
		this.inputDestination = inputDestination;
		this.outputDestination = outputDestination;
		// The two standard JNDI keys are removed from this Properties object, so
		// getJndiContextParamsAsMap returns only the extra parameters and the two values are kept
		// separately.
		this.jndiContextParams = connectionDef.returnContextProperties();
		this.jndiUrl = (String) jndiContextParams.remove(Context.PROVIDER_URL);
		this.jndiInitialContextFactory = (String) jndiContextParams.remove(Context.INITIAL_CONTEXT_FACTORY);
	}
	
	@Override
	public String getName() {
		return service.getName();
	}

	@Override
	public String getServiceUri() {
		// Input "queue/in" and output "queue/out" give "jms:jndi:queue/in?replyToName=queue/out";
		// without an output destination the result is just "jms:jndi:queue/in".
		StringBuilder serviceUri = new StringBuilder("jms:jndi:");
		serviceUri.append(inputDestination);
		if (outputDestination != null) {
			serviceUri.append("?replyToName=").append(outputDestination);
		}
		return serviceUri.toString();
	}

	@Override
	public void createRequestSchema(XmlSchema schema, XmlSchemaComplexType schemaType) {
		service.createRequestSchema(schema, schemaType);
	}

	@Override
	public void createResponseSchema(XmlSchema schema, XmlSchemaComplexType schemaType) {
		service.createResponseSchema(schema, schemaType);
	}

	public String getInputDestination() {
		return inputDestination;
	}

	public String getOutputDestination() {
		return outputDestination;
	}

	public String getJndiUrl() {
		return jndiUrl;
	}

	public String getJndiInitialContextFactory() {
		return jndiInitialContextFactory;
	}

	public String getJndiConnectionFactoryName() {
		return connectionDef.getConnectionFactory();
	}

	/**
	 * Keys and values are converted with toString, so every entry in the returned map is a String.
	 */
	public Map<String, String> getJndiContextParamsAsMap() {
		Map<String, String> map = new HashMap<>();
		for (Map.Entry<Object, Object> entry: jndiContextParams.entrySet()) {
			map.put(entry.getKey().toString(), entry.getValue().toString());
		}
		return map;
	}
	
}
