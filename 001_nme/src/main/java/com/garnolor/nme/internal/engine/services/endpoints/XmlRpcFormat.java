/*
 * Supplies message formats for plain XML requests over HTTP and JMS with no envelope: the request
 * document's root goes to the service as is, and the reply is a new document whose root is the
 * service name plus "Response". The factory keeps one instance per endpoint type; the JMS instance
 * carries the name of the header holding the service name, so it is rebuilt whenever that header
 * name changes. Errors are written as plain text with a stack trace, and no WSDL is offered.
 */
package com.garnolor.nme.internal.engine.services.endpoints;

import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.dqc.commons.util.xml.XmlPrinter;
import com.garnolor.dqc.io.commons.IRequest;
import com.garnolor.dqc.io.commons.IResponse;
import com.garnolor.dqc.web.IWebRequest;
import com.garnolor.nme.core.services.IServiceInfo;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class XmlRpcFormat implements INmeMessageFormatFactory {

    /**
     * Keyed directly by endpoint type, with no version part.
     */
    private final Map<String, INmeMessageFormat> formats = new HashMap<String, INmeMessageFormat>();

    /**
     * Defaults to the header that SOAP over JMS uses for its action.
     */
    private String serviceNameHeader = "SOAPJMS_soapAction";

    public XmlRpcFormat() {
        this.formats.put("HTTP", new XmlRpcHttp());
        // The JMS format copies the header name at construction, so setServiceNameHeader
        // replaces it with a new one.
        this.formats.put("JMS", new XmlRpcJms(serviceNameHeader));
    }

    public String getServiceNameHeader() {
        return serviceNameHeader;
    }

    public void setServiceNameHeader(String serviceNameHeader) {
        this.serviceNameHeader = serviceNameHeader;
        // A caller that already fetched the JMS format keeps the old instance and so the old
        // header name.
        this.formats.put("JMS", new XmlRpcJms(serviceNameHeader));
    }

    @Override
    public INmeMessageFormat getMessageFormat(String endpointType) {
        INmeMessageFormat format = formats.get(endpointType);
        if (format == null) {
            // Any endpoint type other than HTTP or JMS fails here.
            throw new UnsupportedOperationException("XmlRpc format is not supported for " + endpointType + "endpoint");
        }

        return format;
    }

    private static abstract class XmlRpcBase implements INmeMessageFormat {

        @Override
        public Element createRequest(String svcName, IRequest request) throws Exception {
            // The root element itself is the request; there is no Body to unwrap and no
            // child-count check.
            Element requestEl = XmlDomUtil.createRootElementFromStream(request.getInputStream());
            return requestEl;
        }

        @Override
        public INmeServiceOutput createResponse(String svcName, IResponse response) {
            // For service "Order" the new document's root is OrderResponse, with no namespace set
            // here.
            Element responseEl = XmlDomUtil.createSingleElementDocument(svcName + "Response");
            return new NmeServiceOutput(this, response, responseEl);
        }

        @Override
        public void writeResponse(IResponse response, INmeServiceOutput svcOutput) throws IOException {
            setResponseHeaders(response);
            writeResponseBody(response, svcOutput);
        }

        protected void setResponseHeaders(IResponse response) {
            response.setResponseHeader("Content-Type", "text/xml; charset=UTF-8");
        }

        protected void writeResponseBody(IResponse response, INmeServiceOutput svcOutput) throws IOException {
            OutputStream out = new BufferedOutputStream(response.getOutputStream());
            try {
                // The cast assumes the output was made by createResponse above.
                XmlPrinter.write(((NmeServiceOutput) svcOutput).getContent(), "UTF-8", out, true);
                out.flush();
            } finally {
                out.close();
            }
        }

        @Override
        public void handleException(IRequest request, IResponse response, Exception  e) throws IOException {
            // The service name is read only to be printed in the first line of the error text.
            String svcName = getServiceName(request);
            setErrorHeaders(response, svcName);
            writeErrorBody(response, svcName, e);
        }

        protected void setErrorHeaders(IResponse response, String svcName) {
            // Errors go out as plain text while normal replies are XML.
            response.setResponseHeader("Content-Type", "text/plain; charset=UTF-8");
        }

        protected void writeErrorBody(IResponse response, String svcName, Exception e)
                throws IOException
        {
            BufferedOutputStream out = new BufferedOutputStream(response.getOutputStream());
            try {
                // UTF-8 matches the charset in the Content-Type header set for errors.
                PrintStream ps = new PrintStream(out, true, "UTF-8");
                ps.println("Error while handling request to service '" + svcName + "'");
                ps.println();
                ps.println("Detailed trace:");
                e.printStackTrace(ps);

                // Flushes what the PrintStream wrote into the buffer before the finally block
                // closes the stream.
                out.flush();
            } finally {
                out.close();
            }
        }

        @Override
        public void renderServiceInfo(IWebRequest request, IServiceInfo service) throws IOException {
            request.setResponseHeader("Content-type", "text/html; charset=\"utf-8\"");
            Writer w = new OutputStreamWriter(request.getOutputStream(), "UTF-8");
            w.write("<HTML>\n");
            w.write("<style type='text/css'>\n");
            w.write("  body { font-family: Verdana; font-size: 12px; }\n");
            w.write("    .title { color: #ffffff; background-color: #003366; font-size: 26px; padding-top: 10px; padding-bottom: 5px; padding-left: 15px; }\n");
            w.write("</style>\n");
            w.write("<title>" + service.getName() + "</title>\n");
            w.write("<body>\n");
            w.write("  <p class='title'>" + service.getName() + "</p>\n");
            w.write("  <div>\n");
            // With no WSDL to link, the page shows the service URI itself.
            w.write("    <span>The service url is <a href='" + service.getServiceUri() + "'>" + service.getServiceUri() + "</a></span>\n");
            w.write("  </div>\n");
            w.write("</body>\n");
            w.write("</HTML>\n");

            w.close();
        }

        @Override
        public void renderServiceWsdl(IWebRequest request, IServiceInfo service) {
            // Every WSDL request for this format fails with IllegalStateException.
            throw new IllegalStateException("There is no wsdl for XmlRpc format");
        }

    }

    private static class XmlRpcHttp extends XmlRpcBase {
        @Override
        public String getServiceName(IRequest request) {
            IWebRequest req = (IWebRequest)request;
            // Unlike the SOAP HTTP format, the leading slash of the path info is not removed here
            // and there is no action header check.
            return UrlEndec.decodeSilently(req.getPathInfo());
        }

        @Override
        public void handleException(IRequest request, IResponse response, Exception e) throws IOException {
            ((IWebRequest)response).setResponseStatus(500, e.getMessage());
            super.handleException(request, response, e);
        }
    }

    private static class XmlRpcJms extends XmlRpcBase {
        /**
         * Fixed per instance, which is why setServiceNameHeader replaces the whole format.
         */
        private final String serviceNameHeader;

        public XmlRpcJms(String serviceNameHeader) {
            this.serviceNameHeader = serviceNameHeader;
        }

        @Override
        public String getServiceName(IRequest request) {
            // The service name is the value of the configured header, cast to String.
            return (String)request.getRequestHeader(serviceNameHeader);
        }
    }
}
