// Stand-in for the host's IRequest: an incoming message of any transport (HTTP, JMS) with its
// body stream, headers, the caller's identity and the host's correlation id.
package com.garnolor.dqc.io.commons;

import com.garnolor.dqc.commons.security.IIdentity;

import java.io.IOException;
import java.io.InputStream;

public interface IRequest {

    InputStream getInputStream() throws IOException;

    Object getRequestHeader(String name);

    IIdentity getUserIdentity();

    Long getCorrelationId();
}
