/*
 * Parses incoming SOAP 1.1 envelopes, builds reply envelopes, writes SOAP faults and renders an
 * HTML info page and a WSDL for a service, over HTTP or JMS. The factory keeps one shared format
 * instance per key, all built in the constructor, and picks one by combining the current version
 * with the requested endpoint type. A shared base class does the envelope work: createRequest
 * returns the single child of the Body, createResponse builds an envelope whose Body holds an
 * element named after the service plus "Response", and writeResponse sets headers and then prints
 * that envelope. Subclasses supply the transport-specific parts: how the service name is read,
 * which headers are set and which WSDL builder is used.
 */
package com.garnolor.nme.internal.engine.services.endpoints;

import com.garnolor.dqc.commons.util.ExceptionUtil;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.dqc.commons.util.xml.IndentingXmlWriter;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.dqc.commons.util.xml.XmlPrinter;
import com.garnolor.dqc.io.commons.IRequest;
import com.garnolor.dqc.io.commons.IResponse;
import com.garnolor.dqc.io.soap.SoapVersion;
import com.garnolor.dqc.jms.IJmsRequest;
import com.garnolor.dqc.web.IWebRequest;
import com.garnolor.nme.core.NmeClientErrorException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.security.NmeSecurityException;
import com.garnolor.nme.core.services.IServiceInfo;
import com.garnolor.nme.internal.engine.services.SoapJmsWsdlBuilder;
import com.garnolor.nme.internal.engine.services.WsdlBuilder;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class SoapFormat implements INmeMessageFormatFactory {

    /**
     * Keyed by the string from createKey; only the two SOAP 1.1 entries are ever added, so any
     * other version fails in getMessageFormat.
     */
    private final Map<String, INmeMessageFormat> formats = new HashMap<String, SoapFormat.INmeMessageFormat>();

    /**
     * Changing this changes the key getMessageFormat looks up; since only SOAP 1.1 formats are
     * registered, setting another version makes every lookup throw.
     */
    private SoapVersion version = SoapVersion.SOAP_1_1;

    public SoapFormat() {
        this.formats.put(createKey(SoapVersion.SOAP_1_1, "HTTP"), new Soap11Http());
        this.formats.put(createKey(SoapVersion.SOAP_1_1, "JMS"), new Soap11Jms());
    }

    private String createKey(SoapVersion version, String endpointType) {
        // Joins the version's string form and the endpoint type with a colon; storing and lookup
        // both go through this method, so their keys always match.
        return version + ":" + endpointType;
    }

    public SoapVersion getVersion() {
        return version;
    }

    public void setVersion(SoapVersion version) {
        this.version = version;
    }

    @Override
    public INmeMessageFormat getMessageFormat(String endpointType) {
        INmeMessageFormat format = formats.get(createKey(version, endpointType));
        // An unknown endpoint type and an unsupported version both surface here as a missing key.
        if (format == null) {
            throw new UnsupportedOperationException("SOAP format " + version + " is not supported for " + endpointType + "endpoint");
        }

        return format;
    }

    /**
     * CLIENT_AUTH is kept apart from CLIENT so HTTP can answer 401, while the SOAP faultcode still
     * reports Server for it.
     */
    private static enum FaultCode {
        CLIENT, CLIENT_AUTH, SERVER
    }

    private static abstract class Soap11Base implements INmeMessageFormat {
        protected static final String NME_NS_URI = "http://www.garnolor.com/ws/nme/";

        private static final String NS_SOAP11_ENV = "http://schemas.xmlsoap.org/soap/envelope/";

        private static final String NS_SOAP_ERROR_DETAIL = "http://www.garnolor.com/ws/error";

        @Override
        public Element createRequest(String svcName, IRequest request) throws Exception {
            // The whole envelope is parsed into a DOM, but only its Body is read afterwards; any
            // Header is ignored.
            Element soapEnv = XmlDomUtil.createRootElementFromStream(request.getInputStream());

            Element soapBody = XmlDomUtil.getSingleChild(soapEnv, "Body", true);
            Element[] kids = XmlDomUtil.getChildElements(soapBody);
            // An empty Body or one holding two operation elements is rejected rather than picking
            // one, so a service always receives exactly one request element.
            if (kids.length != 1) {
                throw new XmlDomUtil.ConfigException("SOAP Body may have exactly one child element");
            }

            Element requestEl = kids[0];
            return requestEl;
        }

        @Override
        public INmeServiceOutput createResponse(String svcName, IResponse response) throws Exception {
            String soapEnvString =
                    "<soapenv:Envelope xmlns:soapenv=\"" + NS_SOAP11_ENV + "\"/>";
            Element soapEnv = XmlDomUtil.createRootElementFromString(soapEnvString);
            Element soapBody = XmlDomUtil.appendNewElement(soapEnv, "soapenv:Body");
            // For a service named "Order" the Body gets an OrderResponse element whose default
            // namespace is NME_NS_URI followed by "Order", so each service has its own namespace.
            Element responseEl = XmlDomUtil.appendNewElement(soapBody, svcName + "Response");
            responseEl.setAttribute("xmlns", NME_NS_URI + svcName);

            // The output keeps both the response element, where the service writes its result, and
            // the envelope root, which writeResponseBody prints.
            return new NmeSoapOutput(this, response, responseEl, soapEnv, svcName);
        }

        @Override
        public void writeResponse(IResponse response, INmeServiceOutput svcOutput) throws IOException {
            // The cast assumes the output came from this class's createResponse; the name sent in
            // headers comes from getSoapAction on that output.
            setResponseHeaders(response, ((NmeSoapOutput)svcOutput).getSoapAction());
            writeResponseBody(response, svcOutput);
        }

        protected abstract void setResponseHeaders(IResponse response, String svcName);

        protected void writeResponseBody(IResponse response, INmeServiceOutput svcResponse) throws IOException {
            // The stream is closed in finally, so the response stream is closed even when printing
            // fails.
            OutputStream out = new BufferedOutputStream(response.getOutputStream());
            try {
                XmlPrinter.write(((NmeSoapOutput) svcResponse).getSoapEnvelope(), "UTF-8", out, true);
                out.flush();
            } finally {
                out.close();
            }
        }

        @Override
        public void handleException(IRequest request, IResponse response, Exception e) throws IOException {
            // The service name is read from the request again. For HTTP this throws if the
            // SOAPAction does not match, in which case the name is left null.
            String svcName;
            try {
                svcName = getServiceName(request);
            } catch (RuntimeException ex) {
                svcName = null;
            }
            setErrorHeaders(response, svcName);
            writeErrorBody(response, svcName, e);
        }

        protected abstract void setErrorHeaders(IResponse response, String svcName);

        protected void writeErrorBody(IResponse response, String svcName, Exception e) throws IOException {

            // CLIENT gives soapenv:Client; SERVER and CLIENT_AUTH both give soapenv:Server, so a
            // security failure is reported to SOAP clients as a server fault.
            FaultCode faultCode = getFaultCode(e);

            String faultCodeString = "";
            if (faultCode == FaultCode.CLIENT) {
                faultCodeString = "soapenv:Client";
            } else if (faultCode == FaultCode.SERVER || faultCode == FaultCode.CLIENT_AUTH) {
                faultCodeString = "soapenv:Server";
            }
            try {
                // Fault layout is Envelope/Body/Fault with faultcode, faultstring holding the
                // exception message, and a detail element filled by writeErrorDetail.
                String xml = "<soapenv:Envelope xmlns:soapenv='" + NS_SOAP11_ENV + "'/>";
                final Element root = XmlDomUtil.createRootElementFromString(xml);

                final Element body = XmlDomUtil.appendNewElement(root, "soapenv:Body");

                final Element fault = XmlDomUtil.appendNewElement(body, "soapenv:Fault");
                XmlDomUtil.appendText(XmlDomUtil.appendNewElement(fault, "faultcode"), faultCodeString);
                XmlDomUtil.appendText(XmlDomUtil.appendNewElement(fault, "faultstring"), e.getMessage());
                writeErrorDetail(XmlDomUtil.appendNewElement(fault, "detail"), e);

                OutputStream out = new BufferedOutputStream(response.getOutputStream());
                try {
                    XmlPrinter.write(root, "UTF-8", out, true);
                    out.flush();
                } finally {
                    out.close();
                }
            } catch (SAXException ex) {
                // Parse failures of the fixed envelope text are turned into IOException so callers
                // see a single exception type; only the SAXException's message is carried over.
                throw new IOException("SAXException: " + ex.getMessage());
            }
        }

        private void writeErrorDetail(Element eDetail, Exception e) {
            // Declares the prefix e on the detail element so the e:error children below resolve to
            // the error-detail namespace.
            eDetail.setAttribute("xmlns:e", NS_SOAP_ERROR_DETAIL);
            Element eError = XmlDomUtil.appendNewElement(eDetail, "e:error");
            Element eCode = XmlDomUtil.appendNewElement(eError, "e:code");
            Element eArgs = XmlDomUtil.appendNewElement(eError, "e:arguments");
            Element eDetailMsg = XmlDomUtil.appendNewElement(eError, "e:detailMessage");

            // e:code names the cause's class when there is one, e.g. a wrapper around a
            // NumberFormatException reports java.lang.NumberFormatException, while e:arguments and
            // e:detailMessage still come from the outer exception.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            XmlDomUtil.appendText(eCode, cause.getClass().getName());
            XmlDomUtil.appendText(eArgs, e.getMessage());
            XmlDomUtil.appendText(eDetailMsg, ExceptionUtil.collectStackTrace(e));
        }

        protected FaultCode getFaultCode(Exception e) {
            FaultCode faultCode;

            // Classification looks only at the outer exception, not its cause: parse errors, bad
            // numbers and explicit client errors count as client faults, security failures as
            // authentication faults, and everything else as server faults.
            if (e instanceof SAXException || e instanceof NumberFormatException || e instanceof NmeClientErrorException) {
                faultCode = FaultCode.CLIENT;
            } else if (e instanceof NmeSecurityException) {
                faultCode = FaultCode.CLIENT_AUTH;
            } else {
                faultCode = FaultCode.SERVER;
            }
            return faultCode;
        }

        @Override
        public void renderServiceInfo(IWebRequest request, IServiceInfo service) throws IOException {
            request.setResponseHeader("Content-type", "text/html; charset=\"utf-8\"");
            Writer w = new OutputStreamWriter(request.getOutputStream(), StandardCharsets.UTF_8);
            w.write("<HTML>\n");
            w.write("<style type='text/css'>\n");
            w.write("  body { font-family: Verdana; font-size: 12px; }\n");
            w.write("    .title { color: #ffffff; background-color: #003366; font-size: 26px; padding-top: 10px; padding-bottom: 5px; padding-left: 15px; }\n");
            w.write("</style>\n");
            w.write("<title>" + service.getName() + "</title>\n");
            w.write("<body>\n");
            w.write("  <p class='title'>" + service.getName() + "</p>\n");
            w.write("  <div>\n");
            w.write("    <span>For formal definition of services download</span>\n");
            w.write("    <ul>\n");
            // The relative link ?wsdl requests the same URL again with a wsdl query string.
            w.write("    <li><a href='?wsdl'>Service Description (WSDL)</a></li>\n");
            w.write("    </ul>\n");
            w.write("  </div>\n");
            w.write("</body>\n");
            w.write("</HTML>\n");

            // Closing the writer flushes the page and closes the response stream.
            w.close();
        }

        @Override
        public void renderServiceWsdl(IWebRequest request, IServiceInfo service) throws IOException {
            // The WSDL is built before any header is set or byte written, so an exception from
            // createWsdl leaves the response untouched.
            final Element wsdl = createWsdl(service);

            request.setResponseHeader("Content-type", "text/xml; charset=\"utf-8\"");
            Writer streamWriter = new OutputStreamWriter(request.getOutputStream(), StandardCharsets.UTF_8);
            IndentingXmlWriter xmlWriter = new IndentingXmlWriter(streamWriter, "UTF-8", "\t");
            XmlPrinter.printXml(wsdl, xmlWriter);
            xmlWriter.close();
        }

        protected abstract Element createWsdl(IServiceInfo service);
    }

    private static class Soap11Http extends Soap11Base {
        @Override
        public String getServiceName(IRequest request) {
            // The cast means this format only accepts web requests.
            IWebRequest req = (IWebRequest)request;

            // Path info such as "/Order" becomes "Order" after URL-decoding and dropping the
            // leading slash.
            String svcName = UrlEndec.decodeSilently(req.getPathInfo());
            if (svcName != null) {
                svcName = svcName.substring(1); // pathInfo contains leading slash
            }

            String soapAction = UrlEndec.decodeSilently(req.getRequestHeader("SOAPAction"));
            // strip quotes surrounding the SOAPAction
            soapAction = StringUtil.trimFillChars(soapAction, '"');

            // Example: a header "\"Order\"" is decoded and stripped of its quotes to Order and
            // matches path "/Order"; any other action throws IllegalStateException.
            if (!soapAction.equals(svcName)) {
                throw new IllegalStateException("Invalid SOAPAction '" + soapAction + "'. Expected '" + svcName + "'.");
            }

            return svcName;
        }

        @Override
        protected void setResponseHeaders(IResponse response, String svcName) {
            response.setResponseHeader("Content-Type", "text/xml; charset=UTF-8");
            response.setResponseHeader("SOAPAction", svcName);
        }

        @Override
        protected void setErrorHeaders(IResponse response, String svcName) {
            // HTTP sends the same headers for faults as for normal replies; the fault is signalled
            // by the status code instead.
            setResponseHeaders(response, svcName);
        }

        @Override
        public void handleException(IRequest request, IResponse response, Exception e) throws IOException {
            // Status is set first, before the base class writes headers and body. Example: an
            // NmeSecurityException gives 401, a SAXException 400, any other exception 500.
            int statusCode = getStatusCode(e);
            ((IWebRequest) response).setResponseStatus(statusCode, e.getMessage());

            super.handleException(request, response, e);
        }

        private int getStatusCode(Exception e) {
            int statusCode = 200;

            FaultCode faultCode = getFaultCode(e);
            if (faultCode == FaultCode.CLIENT) {
                statusCode = 400;
            } else if (faultCode == FaultCode.CLIENT_AUTH) {
                statusCode = 401;
            } else if (faultCode == FaultCode.SERVER) {
                statusCode = 500;
            }

            return statusCode;
        }

        @Override
        protected Element createWsdl(IServiceInfo service) {
            try {
                // The service name is URL-encoded before it is used as the WSDL name and appended
                // to the namespace URI.
                String safeServiceName = UrlEndec.encodeSilently(service.getName());
                WsdlBuilder wsdlBuilder = new WsdlBuilder(safeServiceName, NME_NS_URI + safeServiceName);
                wsdlBuilder.addOperation(service);
                return wsdlBuilder.createWsdl(service.getServiceUri());
            } catch (NmeException e) {
                // NmeException is checked, so it is wrapped in a runtime exception to fit
                // createWsdl's signature.
                throw new WrappingRuntimeException("Failed to create WSDL: " + e.toString(), e);
            }
        }
    }

    private static class Soap11Jms extends Soap11Base {
        @Override
        public String getServiceName(IRequest request) {
            IJmsRequest req = (IJmsRequest) request;
            // The SOAP/JMS action header alone supplies the service name; unlike HTTP there is no
            // path to check it against.
            String soapAction = (String) req.getRequestHeader("SOAPJMS_soapAction");

            // strip quotes surrounding the SOAPAction
            soapAction = StringUtil.trimFillChars(soapAction, '"');

            return soapAction;
        }

        @Override
        protected void setResponseHeaders(IResponse response, String svcName) {
            response.setResponseHeader("SOAPJMS_contentType", "text/xml; charset=UTF-8");
            response.setResponseHeader("SOAPJMS_soapAction", svcName);
            // Binding version 1.0 is sent on every reply, normal or fault.
            response.setResponseHeader("SOAPJMS_bindingVersion", "1.0");
        }

        @Override
        protected void setErrorHeaders(IResponse response, String svcName) {
            setResponseHeaders(response, svcName);
            // SOAPJMS_isFault is the only header that tells a fault apart from a normal reply.
            response.setResponseHeader("SOAPJMS_isFault", true);
        }

        @Override
        protected Element createWsdl(IServiceInfo service) {
            // The cast requires the service info passed in to be a JmsServiceInfo.
            JmsServiceInfo jmsService = (JmsServiceInfo) service;
            try {
                // Unlike the HTTP format, the service name is not URL-encoded here.
                SoapJmsWsdlBuilder wsdlBuilder = new SoapJmsWsdlBuilder(jmsService.getName(), NME_NS_URI + service.getName());

                wsdlBuilder.setJndiConnectionFactoryName(jmsService.getJndiConnectionFactoryName());
                wsdlBuilder.setJndiUrl(jmsService.getJndiUrl());
                wsdlBuilder.setJndiInitialContextFactory(jmsService.getJndiInitialContextFactory());
                wsdlBuilder.setJndiContextParameters(jmsService.getJndiContextParamsAsMap());

                // The service's output destination becomes the reply destination described in the
                // WSDL.
                wsdlBuilder.setReplyDestination(jmsService.getOutputDestination());

                wsdlBuilder.addOperation(jmsService);
                return wsdlBuilder.createWsdl(jmsService.getServiceUri());
            } catch (NmeException e) {
                throw new WrappingRuntimeException("Failed to create WSDL: " + e.toString(), e);
            }
        }
    }
}
