/*
 * Extends the general WSDL builder for SOAP over JMS. The setters collect optional JNDI and reply
 * settings. The overridden factory methods add the soapjms namespace to the definition and build a
 * document-style SOAP binding that uses the SOAP/JMS transport and carries those settings as
 * extension elements. They also build a port whose SOAP address is the given service URI. The
 * binding reads the fields when it is created, so the setters must be called before that point;
 * settings left unset are omitted from the WSDL.
 */
package com.garnolor.nme.internal.engine.services;

import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.soap.wsdl.extensions.soapjms.JndiConnectionFactoryName;
import com.garnolor.dqc.soap.wsdl.extensions.soapjms.JndiContextParameter;
import com.garnolor.dqc.soap.wsdl.extensions.soapjms.JndiInitialContextFactory;
import com.garnolor.dqc.soap.wsdl.extensions.soapjms.JndiUrl;
import com.garnolor.dqc.soap.wsdl.extensions.soapjms.ReplyToName;
import com.garnolor.dqc.soap.wsdl.extensions.soapjms.SoapJmsConstants;

import java.util.Map;

import javax.wsdl.Binding;
import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.wsdl.factory.WSDLFactory;
import javax.xml.namespace.QName;

/**
 * Service WSDL builder
 */
public class SoapJmsWsdlBuilder extends WsdlBuilder {

	/**
	 * JNDI URL
	 */
	private String jndiUrl;
	
	/**
	 * JNDI initial context factory
	 */
	private String jndiInitialContextFactory;
	
	/**
	 * JNDI context parameters
	 */
	private Map<String, String> jndiContextParameters;
	
	/**
	 * JNDI connection factory name
	 */
	private String jndiConnectionFactoryName;
	
	/**
	 *  Default destination for replies to an operation invocation
	 */
	private String replyDestination;
	
	/**
	 * serviceName is not declared in this class; the value passed here is read back through the
	 * inherited field to name the binding and the port.
	 */
	public SoapJmsWsdlBuilder(String serviceName, String nsUri) {
		super(serviceName, nsUri);
	}
	
	/**
	 * Sets JNDI URL
	 * 
	 * @param jndiUrl JNDI URL to set
	 */
	public void setJndiUrl(String jndiUrl) {
		this.jndiUrl = jndiUrl;
	}

	/**
	 * Sets JNDI initial context factory
	 * 
	 * @param jndiInitialContextFactory JNDI initial context factory to set
	 */
	public void setJndiInitialContextFactory(String jndiInitialContextFactory) {
		this.jndiInitialContextFactory = jndiInitialContextFactory;
	}

	/**
	 * Sets JNDI context parameters
	 * 
	 * @param jndiContextParameters JNDI context parameters to set
	 */
	public void setJndiContextParameters(Map<String, String> jndiContextParameters) {
		this.jndiContextParameters = jndiContextParameters;
	}

	/**
	 * Sets JNDI connection factory name
	 * 
	 * @param jndiConnectionFactoryName JNDI connection factory name to set
	 */
	public void setJndiConnectionFactoryName(String jndiConnectionFactoryName) {
		this.jndiConnectionFactoryName = jndiConnectionFactoryName;
	}

	/**
	 * Sets default destination for replies to an operation invocation
	 * 
	 * @param replyDestination default destination for replies to an operation invocation to set
	 */
	public void setReplyDestination(String replyDestination) {
		this.replyDestination = replyDestination;
	}

	@Override
	protected Definition createDefinition(WSDLFactory wsdlFactory, ExtensionRegistry extensionRegistry) {
		final Definition definition = super.createDefinition(wsdlFactory, extensionRegistry);
		
		// Declares the soapjms prefix for the same namespace that the binding below uses as its
		// transport URI.
		definition.addNamespace("soapjms", "http://www.w3.org/2010/soapjms/");
		
		return definition;
	}

	@Override
	protected Binding createWsdlBinding(Definition definition, ExtensionRegistry extensionRegistry) throws WSDLException {
		final Binding binding = definition.createBinding();
		// capitalize is applied to the whole joined string, unlike the port name below, where only
		// serviceName is capitalized. The namespace is fixed and does not depend on nsUri.
		binding.setQName(new QName("http://www.vendor.example/ws/wsdl", StringUtil.capitalize(serviceName + "SoapJmsBinding")));
		// Marks the binding as defined in this document rather than only referenced from it.
		binding.setUndefined(false);
		
		// <binding><soap:binding/></binding>
		final SOAPBinding soapBinding = (SOAPBinding) extensionRegistry.createExtension(Binding.class, new QName("http://schemas.xmlsoap.org/wsdl/soap/", "binding"));
		soapBinding.setStyle("document");
		soapBinding.setTransportURI("http://www.w3.org/2010/soapjms/");
		binding.addExtensibilityElement(soapBinding);
		
		// <jndiUrl>JNDI_URL</jndiUrl>
		if (StringUtil.trimToNull(jndiUrl) != null) {
			final JndiUrl ext = (JndiUrl) extensionRegistry.createExtension(Binding.class, SoapJmsConstants.Q_ELEM_JNDI_URL);
			ext.setValue(jndiUrl);
			binding.addExtensibilityElement(ext);
		}
		
		// <jndiInitialContextFactory>JNDI_INITIAL_CONTEXT_FACTORY</jndiInitialContextFactory>
		if (StringUtil.trimToNull(jndiInitialContextFactory) != null) {
			final JndiInitialContextFactory ext = (JndiInitialContextFactory) extensionRegistry.createExtension(Binding.class, SoapJmsConstants.Q_ELEM_JNDI_INITIAL_CONTEXT_FACTORY);
			ext.setValue(jndiInitialContextFactory);
			binding.addExtensibilityElement(ext);
		}
		
		// <jndiContextParameter name="NAME">PARAMETER</jndiContextParameter>
		if (jndiContextParameters != null) {
			// Writes one element per map entry, in the map's iteration order. Unlike the
			// single-valued settings, keys and values here are not checked with trimToNull.
			for (Map.Entry<String, String> entry : jndiContextParameters.entrySet()) {
				final JndiContextParameter ext = (JndiContextParameter) extensionRegistry.createExtension(Binding.class, SoapJmsConstants.Q_ELEM_JNDI_CONTEXT_PARAMETER);
				ext.setName(entry.getKey());
				ext.setValue(entry.getValue());
				binding.addExtensibilityElement(ext);
			}
		}
		
		// <jndiConnectionFactoryName>JNDI_CONNECTION_FACTORY_NAME</jndiConnectionFactoryName>
		if (StringUtil.trimToNull(jndiConnectionFactoryName) != null) {
			final JndiConnectionFactoryName ext = (JndiConnectionFactoryName) extensionRegistry.createExtension(Binding.class, SoapJmsConstants.Q_ELEM_JNDI_CONNECTION_FACTORY_NAME);
			ext.setValue(jndiConnectionFactoryName);
			binding.addExtensibilityElement(ext);
		}
		
		// <replyToName>REPLY_TO_NAME</replyToName>
		if (StringUtil.trimToNull(replyDestination) != null) {
			final ReplyToName ext = (ReplyToName) extensionRegistry.createExtension(Binding.class, SoapJmsConstants.Q_ELEM_REPLY_TO_NAME);
			ext.setValue(replyDestination);
			binding.addExtensibilityElement(ext);
		}
		
		return binding;
	}

	@Override
	protected Port createWsdlPort(Definition definition, ExtensionRegistry extensionRegistry, String serviceUri) throws WSDLException {
		final Port port = definition.createPort();
		// The port name is built as capitalize(serviceName) plus the suffix, whereas the binding
		// name capitalizes the already-joined string.
		port.setName(StringUtil.capitalize(serviceName) + "SoapJmsPort");
		
		// <port><soap:address location = "uri"/></port>
		final SOAPAddress soapAddress = (SOAPAddress) extensionRegistry.createExtension(Port.class, new QName("http://schemas.xmlsoap.org/wsdl/soap/", "address"));
		// The address is exactly the serviceUri argument, and nothing here inspects its form.
		soapAddress.setLocationURI(serviceUri);
		port.addExtensibilityElement(soapAddress);
		
		return port;
	}

}
