// Stand-in for the host's SoapJmsConstants: namespace and element names of the SOAP/JMS binding
// extensions of WSDL (W3C "SOAP over Java Message Service 1.0").
package com.garnolor.dqc.soap.wsdl.extensions.soapjms;

import javax.xml.namespace.QName;

public final class SoapJmsConstants {

    public static final String NS_URI_SOAP_JMS = "http://www.w3.org/2010/soapjms/";
    public static final String PREFIX = "soapjms";

    public static final QName Q_ELEM_JNDI_URL = new QName(NS_URI_SOAP_JMS, "jndiURL");
    public static final QName Q_ELEM_JNDI_INITIAL_CONTEXT_FACTORY = new QName(NS_URI_SOAP_JMS, "jndiInitialContextFactory");
    public static final QName Q_ELEM_JNDI_CONTEXT_PARAMETER = new QName(NS_URI_SOAP_JMS, "jndiContextParameter");
    public static final QName Q_ELEM_JNDI_CONNECTION_FACTORY_NAME = new QName(NS_URI_SOAP_JMS, "jndiConnectionFactoryName");
    public static final QName Q_ELEM_REPLY_TO_NAME = new QName(NS_URI_SOAP_JMS, "replyToName");

    private SoapJmsConstants() {
    }
}
