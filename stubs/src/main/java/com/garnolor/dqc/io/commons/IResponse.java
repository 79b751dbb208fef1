// Stand-in for the host's IResponse: the answer to an IRequest, with its headers and body stream.
package com.garnolor.dqc.io.commons;

import java.io.IOException;
import java.io.OutputStream;

public interface IResponse {

    void setResponseHeader(String name, Object value);

    OutputStream getOutputStream() throws IOException;
}
