// Stand-in for the host's HTTP listener: an embedded Jetty 9.4 server on one host and port whose
// single servlet hands each request to the IWebRequestHandler registered under the longest
// matching path prefix, after checking HTTP basic credentials for secured prefixes.
package com.garnolor.dqc.web.jetty;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.dqc.web.IWebRequestHandler;
import com.garnolor.dqc.web.RedirectHandler;

import java.io.IOException;
import java.security.Principal;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.web.context.ConfigurableWebApplicationContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

public class JettyListener implements IJettyListener {

    private final String name;
    private final JettyHttpDispatcher dispatcher;
    private final Server server;
    private final ServerConnector connector;
    private final ServletContextHandler context;
    private final Map<String, Registration> handlers = new ConcurrentHashMap<>();

    JettyListener(String name, String host, int port, JettyHttpDispatcher dispatcher) {
        this.name = name;
        this.dispatcher = dispatcher;
        this.server = new Server();
        this.connector = new ServerConnector(server);
        connector.setHost(host);
        connector.setPort(port);
        server.addConnector(connector);
        context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        context.setContextPath("/");
        context.addServlet(new ServletHolder(new DispatchServlet()), "/*");
        server.setHandler(context);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getPort() {
        int local = connector.getLocalPort();
        return local > 0 ? local : connector.getPort();
    }

    /** @return the servlet context of the listener, where further servlets may be mapped */
    public ServletContextHandler getContextHandler() {
        return context;
    }

    @Override
    public void deploy(String path, WebApplicationContext appContext) {
        if (appContext instanceof ConfigurableWebApplicationContext && dispatcher.getServerConfig() != null) {
            ConfigurableWebApplicationContext cwac = (ConfigurableWebApplicationContext) appContext;
            if (!cwac.isActive() && cwac.getParent() == null) {
                GenericApplicationContext parent = new GenericApplicationContext();
                parent.getBeanFactory().registerSingleton("serverConfig", dispatcher.getServerConfig());
                parent.refresh();
                cwac.setParent(parent);
            }
        }
        addServlet(new SecuredServlet(new DispatcherServlet(appContext)), path);
    }

    @Override
    public void deploy(String path, RedirectHandler handler) {
        addServlet(handler, path);
    }

    /** Maps the servlet at the path spec; on a running listener it is started at once. */
    private synchronized void addServlet(Servlet servlet, String pathSpec) {
        ServletHolder holder = new ServletHolder(servlet);
        context.addServlet(holder, pathSpec);
        if (context.isStarted()) {
            try {
                holder.start();
                holder.initialize();
            } catch (Exception e) {
                throw new IllegalStateException("Cannot deploy " + pathSpec + " on HTTP listener " + name + ": " + e.getMessage(), e);
            }
        }
    }

    void addHandler(String pathPrefix, boolean secured, IWebRequestHandler handler) {
        handlers.put(normalize(pathPrefix), new Registration(handler, secured));
    }

    void removeHandler(String pathPrefix) {
        handlers.remove(normalize(pathPrefix));
    }

    void start() throws Exception {
        server.start();
    }

    void stop() throws Exception {
        server.stop();
    }

    private static String normalize(String prefix) {
        String p = prefix.startsWith("/") ? prefix : "/" + prefix;
        return p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
    }

    private static final class Registration {
        final IWebRequestHandler handler;
        final boolean secured;

        Registration(IWebRequestHandler handler, boolean secured) {
            this.handler = handler;
            this.secured = secured;
        }
    }

    private class DispatchServlet extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String path = req.getRequestURI();
            String prefix = null;
            for (String p : handlers.keySet()) {
                boolean matches = path.equals(p) || path.startsWith(p.endsWith("/") ? p : p + "/");
                if (matches && (prefix == null || p.length() > prefix.length())) {
                    prefix = p;
                }
            }
            if (prefix == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            Registration reg = handlers.get(prefix);
            IIdentity identity = dispatcher.authenticate(req.getHeader("Authorization"));
            if (reg.secured && identity == null) {
                resp.setHeader("WWW-Authenticate", "Basic realm=\"server\"");
                resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
            JettyWebRequest request = new JettyWebRequest(req, resp, prefix, identity, dispatcher.nextCorrelationId());
            try {
                if (!reg.handler.handleRequest(request)) {
                    resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                }
            } catch (Exception e) {
                if (!resp.isCommitted()) {
                    resp.reset();
                    resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(e.getMessage()));
                }
            } finally {
                request.finish();
            }
        }
    }

    /** Wants HTTP basic credentials of a server user, then hands the request on as that user's. */
    private class SecuredServlet extends HttpServlet {
        private static final long serialVersionUID = 1L;
        private final Servlet target;

        SecuredServlet(Servlet target) {
            this.target = target;
        }

        @Override
        public void init(ServletConfig config) throws ServletException {
            super.init(config);
            target.init(config);
        }

        @Override
        public void destroy() {
            target.destroy();
        }

        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
            IIdentity identity = dispatcher.authenticate(req.getHeader("Authorization"));
            if (identity == null) {
                resp.setHeader("WWW-Authenticate", "Basic realm=\"server\"");
                resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
            target.service(new HttpServletRequestWrapper(req) {
                @Override
                public String getRemoteUser() {
                    return identity.getName();
                }

                @Override
                public Principal getUserPrincipal() {
                    return identity::getName;
                }

                @Override
                public boolean isUserInRole(String role) {
                    return identity.hasRole(role);
                }

                @Override
                public String getAuthType() {
                    return HttpServletRequest.BASIC_AUTH;
                }
            }, resp);
        }
    }
}
