// Stand-in for the host's JndiConnectionFactoryName: the SOAP/JMS WSDL binding extension element giving the
// JNDI name of the connection factory.
package com.garnolor.dqc.soap.wsdl.extensions.soapjms;

public class JndiConnectionFactoryName extends SoapJmsValueElement {

    public JndiConnectionFactoryName() {
        super(SoapJmsConstants.Q_ELEM_JNDI_CONNECTION_FACTORY_NAME);
    }
}
