// Stand-in for the host's JndiContextParameter: the SOAP/JMS WSDL binding extension element giving
// one further JNDI context property (name attribute, value as text).
package com.garnolor.dqc.soap.wsdl.extensions.soapjms;

public class JndiContextParameter extends SoapJmsValueElement {

    private String name;

    public JndiContextParameter() {
        super(SoapJmsConstants.Q_ELEM_JNDI_CONTEXT_PARAMETER);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
