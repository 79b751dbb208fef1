// Stand-in for the host's ReplyToName: the SOAP/JMS WSDL binding extension element giving the
// JNDI name of the reply destination.
package com.garnolor.dqc.soap.wsdl.extensions.soapjms;

public class ReplyToName extends SoapJmsValueElement {

    public ReplyToName() {
        super(SoapJmsConstants.Q_ELEM_REPLY_TO_NAME);
    }
}
