// Stand-in for the host's IJmsResponse: the reply to an IJmsRequest; headers become message
// properties, and closing the output stream sends the reply.
package com.garnolor.dqc.jms;

import com.garnolor.dqc.io.commons.IResponse;

public interface IJmsResponse extends IResponse {
}
