// Stand-in for the host's IWebRequest: one HTTP exchange as a handler of the host's HTTP
// dispatcher sees it (request line, parameters, headers, the authenticated identity, and the
// response status, headers and body). The stand-in implementation is JettyWebRequest.
package com.garnolor.dqc.web;

import com.garnolor.dqc.io.commons.IRequest;
import com.garnolor.dqc.io.commons.IResponse;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;

public interface IWebRequest extends IRequest, IResponse {

    /** @return the HTTP method, e.g. "GET" */
    String getMethod();

    /** @return the request path, e.g. "/svc/lookup" */
    String getPath();

    /** @return the path below the handler's prefix, with its leading '/', e.g. "/lookup"; null when the path is the prefix itself */
    String getPathInfo();

    /**
     * @param trailingSlash whether to end the prefix with '/'
     * @return the prefix the handler is registered under, e.g. "/svc" or "/svc/"
     */
    String getPathPrefix(boolean trailingSlash);

    /** @return "host:port" the client addressed, from the Host header */
    String getHostAndPort();

    boolean isSsl();

    InetSocketAddress getRemoteAddress();

    /** @return the first value of a query or form parameter, or null */
    String getParameter(String name);

    /** @return all query and form parameters */
    Map<String, String[]> getParameters();

    @Override
    String getRequestHeader(String name);

    void setResponseStatus(int statusCode, String message);

    boolean isCommited();

    void sendRedirect(String url) throws IOException;
}
