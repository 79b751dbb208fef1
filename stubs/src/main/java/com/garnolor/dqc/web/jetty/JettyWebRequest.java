// Stand-in for the host's web request: an IWebRequest over one Jetty servlet exchange, with the
// identity authenticated by the dispatcher and the prefix of the handler that got it.
package com.garnolor.dqc.web.jetty;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.dqc.web.IWebRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JettyWebRequest implements IWebRequest {

    private final HttpServletRequest req;
    private final HttpServletResponse resp;
    private final String prefix;
    private final IIdentity identity;
    private final long correlationId;

    JettyWebRequest(HttpServletRequest req, HttpServletResponse resp, String prefix, IIdentity identity, long correlationId) {
        this.req = req;
        this.resp = resp;
        this.prefix = prefix;
        this.identity = identity;
        this.correlationId = correlationId;
    }

    @Override
    public String getMethod() {
        return req.getMethod();
    }

    @Override
    public String getPath() {
        return req.getRequestURI();
    }

    @Override
    public String getPathInfo() {
        String rest = req.getRequestURI().substring(prefix.length());
        return rest.isEmpty() ? null : rest;
    }

    @Override
    public String getPathPrefix(boolean trailingSlash) {
        return trailingSlash ? prefix + "/" : prefix;
    }

    @Override
    public String getHostAndPort() {
        String host = req.getHeader("Host");
        return host != null ? host : req.getServerName() + ":" + req.getServerPort();
    }

    @Override
    public boolean isSsl() {
        return req.isSecure();
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        return new InetSocketAddress(req.getRemoteAddr(), req.getRemotePort());
    }

    @Override
    public String getParameter(String name) {
        return req.getParameter(name);
    }

    @Override
    public Map<String, String[]> getParameters() {
        return req.getParameterMap();
    }

    @Override
    public String getRequestHeader(String name) {
        return req.getHeader(name);
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return req.getInputStream();
    }

    @Override
    public IIdentity getUserIdentity() {
        return identity;
    }

    @Override
    public Long getCorrelationId() {
        return correlationId;
    }

    @Override
    public void setResponseHeader(String name, Object value) {
        resp.setHeader(name, value == null ? null : value.toString());
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return resp.getOutputStream();
    }

    @Override
    public void setResponseStatus(int statusCode, String message) {
        resp.setStatus(statusCode);
    }

    @Override
    public boolean isCommited() {
        return resp.isCommitted();
    }

    @Override
    public void sendRedirect(String url) throws IOException {
        resp.sendRedirect(url);
    }

    void finish() throws IOException {
        resp.flushBuffer();
    }
}
