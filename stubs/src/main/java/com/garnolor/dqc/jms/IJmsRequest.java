// Stand-in for the host's IJmsRequest: a received JMS message as a request (its body, its
// properties as headers, the sending user's identity).
package com.garnolor.dqc.jms;

import com.garnolor.dqc.io.commons.IRequest;

import javax.jms.Message;

public interface IJmsRequest extends IRequest {

    Message getMessage();
}
