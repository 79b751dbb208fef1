// Stand-in for the host's JndiUrl: the SOAP/JMS WSDL binding extension element giving the
// JNDI provider URL.
package com.garnolor.dqc.soap.wsdl.extensions.soapjms;

public class JndiUrl extends SoapJmsValueElement {

    public JndiUrl() {
        super(SoapJmsConstants.Q_ELEM_JNDI_URL);
    }
}
