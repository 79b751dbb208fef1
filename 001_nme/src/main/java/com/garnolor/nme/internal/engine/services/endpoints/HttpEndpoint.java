/*
 * Publishes the executor's services over HTTP. startup() registers one request handler with the
 * HTTP dispatcher under pathPrefix for listenerNames. The handler uses the message format that the
 * configured factory returns for type "HTTP". A POST is parsed by that format into an XML element,
 * run by the executor, and flushed back. Any other method renders a list of services, a
 * per-service info page, or a WSDL. The setters must be called before startup(), which reads
 * pathPrefix and format, and stop() relies on the ctx captured in startup().
 */
package com.garnolor.nme.internal.engine.services.endpoints;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.dqc.web.IHttpDispatcher;
import com.garnolor.dqc.web.IWebRequest;
import com.garnolor.dqc.web.IWebRequestHandler;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.security.INmeServiceRequestInfo;
import com.garnolor.nme.core.services.INmeService;
import com.garnolor.nme.core.services.INmeServiceEndpoint;
import com.garnolor.nme.core.services.INmeServiceEndpointInfo;
import com.garnolor.nme.core.services.INmeServiceExecutor;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.internal.engine.services.endpoints.INmeMessageFormatFactory.INmeMessageFormat;
import com.garnolor.nme.internal.engine.services.endpoints.INmeMessageFormatFactory.INmeServiceOutput;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * HTTP service endpoint
 */
public class HttpEndpoint implements INmeServiceEndpoint {

    /**
     * Passed to the format factory to select the HTTP flavour of the message format.
     */
    public static final String ENDPOINT_TYPE = "HTTP";

    /**
     * Passed unchanged to the dispatcher both when the handler is added and when it is removed.
     */
    private String listenerNames = "all";
    private String pathPrefix;
    private INmeMessageFormatFactory format;

    private INmeConfigContext ctx;

    @Override
    public void startup(INmeServiceExecutor executor, INmeConfigContext ctx) throws NmeException {
        // Stored before the checks, because stop() looks up the dispatcher through this context.
        this.ctx = ctx;
        NmeConfigUtil.assertNotNull(pathPrefix, "pathPrefix must be specified", ctx);
        IHttpDispatcher dispatcher = ctx.getComponentService(IHttpDispatcher.class);
        INmeMessageFormat messageFormat = format.getMessageFormat(ENDPOINT_TYPE);
        // A single handler instance is bound to this executor and message format. stop() removes
        // it using the same prefix and listener names.
        dispatcher.addHandler(pathPrefix, true, new HttpHandler(executor, messageFormat), listenerNames);
    }

    @Override
    public void stop() {
        IHttpDispatcher dispatcher = ctx.getComponentService(IHttpDispatcher.class);
        // Uses the current field values, so pathPrefix and listenerNames should still equal those
        // given to addHandler in startup().
        dispatcher.removeHandler(pathPrefix, listenerNames);
    }

    /**
     * @return listener names to register the endpoint to.
     */
    public String getListenerNames() {
        return listenerNames;
    }

    /**
     * @param listenerName listener names to register the endpoint to.
     */
    public void setListenerNames(String listenerName) {
        this.listenerNames = listenerName;
    }

    /**
     * @return path prefix to configure the endpoint to
     */
    public String getPathPrefix() {
        return pathPrefix;
    }

    /**
     * @param pathPrefix path prefix to configure the endpoint to
     */
    public void setPathPrefix(String pathPrefix) {
        this.pathPrefix = pathPrefix;
    }

    public INmeMessageFormatFactory getFormat() {
        return format;
    }

    public void setFormat(INmeMessageFormatFactory format) {
        this.format = format;
    }

    /**
     * HTTP Request handler
     */
    private static class HttpHandler implements IWebRequestHandler {

        private final INmeServiceExecutor executor;
        private final INmeMessageFormat format;

        /**
         * Construction
         * @param executor service executor
         * @param format message format
         */
        public HttpHandler(INmeServiceExecutor executor, INmeMessageFormat format) {
            super();
            this.executor = executor;
            this.format = format;
        }

        @Override
        public boolean handleRequest(IWebRequest request) throws Exception {
            // Only POST runs a service. Every other method goes to the read-only info path, and
            // true is returned once either branch finishes without throwing.
            if ("POST".equalsIgnoreCase(request.getMethod())) {
                doPost(request);
            } else {
                doGet(request);
            }
            return true;
        }

        /**
         * Handle HTTP GET
         * @param request the request
         * @throws IOException error
         */
        private void doGet(IWebRequest request) throws IOException {
            // Path info "/orders" decodes to "/orders" and becomes "orders" after the substring
            // call. Null, "" or "/" fail the length check and list all services instead.
            String svcName = UrlEndec.decodeSilently(request.getPathInfo());
            if (svcName == null || svcName.length() < 2) {
                renderGeneralInfo(request);
                return;
            }

            svcName = svcName.substring(1);

            // In GET an unknown name escapes as an IllegalStateException. It is not rendered
            // through format.handleException as it is in doPost.
            if (!executor.isServiceDefined(svcName)) {
                throw new IllegalStateException("Service '" + svcName + "' not found");
            }
            INmeService service = executor.getService(svcName);
            HttpServiceInfo serviceInfo = new HttpServiceInfo(service, request);
            // Any value of a "wsdl" parameter, even an empty one as in "?wsdl", selects WSDL
            // output.
            if (request.getParameter("wsdl") != null) {
                format.renderServiceWsdl(request, serviceInfo);
            } else {
                format.renderServiceInfo(request, serviceInfo);
            }
        }

        /**
         * Render general info
         * @param request the request
         * @throws IOException error
         */
        private void renderGeneralInfo(IWebRequest request) throws IOException {
            request.setResponseHeader("Content-type", "text/html; charset=\"utf-8\"");
            // The writer encodes UTF-8 to match the Content-type header. Closing it in finally
            // also closes the response output stream.
            Writer w = new OutputStreamWriter(request.getOutputStream(), StandardCharsets.UTF_8);
            try {
                w.write("<h1>The following services are available:</h1>\n<ul>");
                for (String name : executor.getServiceNames()) {
                    w.write("<li><a href='" + request.getPathPrefix(true) + name + "'>" + name + "</a></li>\n");
                }
                w.write("</ul>");
                w.flush();
            } finally {
                w.close();
            }
        }

        /**
         * Handle HTTP POST (the service)
         * @param request the request
         * @throws Exception error
         */
        private void doPost(IWebRequest request) throws Exception {
            try {
                // Here the message format extracts the name, not the path info used by GET. A
                // leading slash is stripped, so "/orders" and "orders" both resolve to "orders".
                String svcName = format.getServiceName(request);
                if (svcName == null || svcName.length() < 1) {
                    throw new IllegalStateException("Cannot get service name");
                }
                if (svcName.startsWith("/")) {
                    svcName = svcName.substring(1);
                }
                if (!executor.isServiceDefined(svcName)) {
                    throw new IllegalStateException("Service '" + svcName + "' not found");
                }
                // Order matters: the input is parsed first, then the output wrapper is created,
                // then the executor fills svcOutput.getContent(). Only flush() writes that result
                // to the caller.
                Element svcInput = format.createRequest(svcName, request);
                INmeServiceOutput svcOutput = format.createResponse(svcName, request);
                executor.execute(svcName, svcInput, svcOutput.getContent(), new NmeServiceRequestInfo(request));
                svcOutput.flush();
            } catch (Exception e) {
                // Once the response is committed an error body can no longer be written. The
                // failure is rethrown with the correlation id instead.
                if (request.isCommited()) {
                    throw new NmeException("Cannot return error because response (" + request.getCorrelationId() + ") in progress, error:", e);
                }
                // The request object is passed as both the request and the response arguments.
                format.handleException(request, request, e);
            }
        }
    }

    @Override
    public INmeServiceEndpointInfo getEndpointInfo() {
        return new INmeServiceEndpointInfo() {

            @Override
            public String getLabel() {
                // Combines the endpoint class with the factory's class, for example
                // "HttpEndpoint.SoapFormat".
                return HttpEndpoint.class.getSimpleName() + "." + format.getClass().getSimpleName();
            }

            @Override
            public String getMainInfoUrl() {
                // The bare prefix is where a GET without a service name lists all services.
                return pathPrefix;
            }

            @Override
            public List<INmeServiceEndpointInfo.NmeServiceInfoUrl> getServiceInfos(INmeService service) {
                List<INmeServiceEndpointInfo.NmeServiceInfoUrl> infos = new ArrayList<>();
                // With prefix "/svc" and service "orders" this gives "/svc/orders", plus
                // "/svc/orders?wsdl" only when the factory is a SoapFormat.
                infos.add(new INmeServiceEndpointInfo.NmeServiceInfoUrl("Service Info", pathPrefix + "/" + service.getName()));
                if (format instanceof SoapFormat) {
                    infos.add(new INmeServiceEndpointInfo.NmeServiceInfoUrl("Service WSDL", pathPrefix + "/" + service.getName() + "?wsdl"));
                }
                return infos;
            }
        };
    }

    /**
     * Implementation of {@link INmeServiceRequestInfo} wrapping {@link IWebRequest}
     *
     */
    public static class NmeServiceRequestInfo implements INmeServiceRequestInfo {
        private final IWebRequest request;

        public NmeServiceRequestInfo(IWebRequest request) {
            super();
            this.request = request;
        }

        @Override
        public IIdentity getIdentity() {
            return request.getUserIdentity();
        }

        @Override
        public String getHeader(String name) {
            return request.getRequestHeader(name);
        }

        @Override
        public Long getCorrelationId() {
            return request.getCorrelationId();
        }
    }
}
