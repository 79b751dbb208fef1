// Stand-in for the host's IJmsService: what a JMS request handler runs for each received message.
package com.garnolor.dqc.jms;

import javax.jms.JMSException;

public interface IJmsService {

    IJmsResponse createResponse(IJmsRequest request) throws JMSException;

    void handleRequest(IJmsRequest request, IJmsResponse response) throws Exception;
}
