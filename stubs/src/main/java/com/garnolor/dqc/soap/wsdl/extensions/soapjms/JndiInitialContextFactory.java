// Stand-in for the host's JndiInitialContextFactory: the SOAP/JMS WSDL binding extension element giving the
// JNDI initial context factory class.
package com.garnolor.dqc.soap.wsdl.extensions.soapjms;

public class JndiInitialContextFactory extends SoapJmsValueElement {

    public JndiInitialContextFactory() {
        super(SoapJmsConstants.Q_ELEM_JNDI_INITIAL_CONTEXT_FACTORY);
    }
}
