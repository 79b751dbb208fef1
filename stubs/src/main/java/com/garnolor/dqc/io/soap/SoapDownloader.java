// Stand-in for the host's SoapDownloader: posts SOAP requests to one HTTP endpoint with the JDK's
// HttpURLConnection. A request that is not a whole envelope is wrapped as the Body of an envelope
// of the given namespace; the action goes in the SOAPAction header (SOAP 1.1) or in the content
// type (SOAP 1.2); a user name, if given, is sent with basic authentication, else the user and password
// of the URL's user-info, if any (left out of the URL called). The answer is read
// whatever its HTTP code and looked at for a Fault in the Body.
package com.garnolor.dqc.io.soap;

import com.garnolor.dqc.commons.url.IUrlResource;
import com.garnolor.dqc.io.http.CommonHttpClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapDownloader {

    private final String url;
    private final String soapAction;
    private final int timeout;
    private final SoapVersion soapVersion;
    private final String encoding;
    private final String soapEnvNamespace;
    private final String user;
    private final String password;

    /**
     * @param url the endpoint; without a user, the user-info of its authority (user:password@) is
     *            sent with basic authentication
     * @param timeout connect and read timeout in milliseconds, 0 for none
     * @param user user name for basic authentication, or null
     */
    public SoapDownloader(String url, String soapAction, int timeout, SoapVersion soapVersion, String encoding,
            String soapEnvNamespace, String user, String password) {
        this.url = url;
        this.soapAction = soapAction;
        this.timeout = timeout;
        this.soapVersion = soapVersion;
        this.encoding = encoding;
        this.soapEnvNamespace = soapEnvNamespace;
        this.user = user;
        this.password = password;
    }

    /**
     * @param urlResource the endpoint and its basic-authentication user, if any
     * @param soapEnvNamespace envelope namespace; null: the one of the version (SOAP 1.1 when that is null too)
     */
    public SoapDownloader(IUrlResource urlResource, String soapAction, int timeout, SoapVersion soapVersion, String encoding,
            String soapEnvNamespace) {
        this(urlResource.getUrl(), soapAction, timeout, soapVersion, encoding, soapEnvNamespace != null ? soapEnvNamespace
                : soapVersion == SoapVersion.SOAP_1_2 ? "http://www.w3.org/2003/05/soap-envelope" : "http://schemas.xmlsoap.org/soap/envelope/",
                urlResource.getUsername(), urlResource.getPassword());
    }

    /**
     * Posts one request and reads its answer; errors of the connection come back in the response.
     */
    public SoapResponse call(String request) {
        HttpURLConnection connection = null;
        try {
            URL target = new URL(url);
            String authUser = user;
            String authPassword = password;
            if (user == null && target.getUserInfo() != null) {
                String[] userInfo = target.getUserInfo().split(":", 2);
                authUser = userInfo[0];
                authPassword = userInfo.length > 1 ? userInfo[1] : null;
                target = new URL(target.getProtocol(), target.getHost(), target.getPort(), target.getFile());
            }
            connection = (HttpURLConnection) target.openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            String action = soapAction == null ? "" : soapAction;
            if (soapVersion == SoapVersion.SOAP_1_2) {
                connection.setRequestProperty("Content-Type", "application/soap+xml; charset=" + encoding + "; action=\"" + action + "\"");
            } else {
                connection.setRequestProperty("Content-Type", "text/xml; charset=" + encoding);
                connection.setRequestProperty("SOAPAction", "\"" + action + "\"");
            }
            if (authUser != null) {
                connection.setRequestProperty("Authorization", CommonHttpClient.basicAuthorization(authUser, authPassword));
            }
            byte[] body = envelope(request).getBytes(Charset.forName(encoding));
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream os = connection.getOutputStream()) {
                os.write(body);
            }
            int code = connection.getResponseCode();
            InputStream is = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            byte[] answer = is == null ? new byte[0] : readAll(is);
            return new SoapResponse(code, answer, CommonHttpClient.charsetOf(connection.getContentType(), Charset.forName(encoding)), false, null);
        } catch (SocketTimeoutException e) {
            return new SoapResponse(-1, new byte[0], StandardCharsets.UTF_8, true, "Timeout: " + e.getMessage());
        } catch (IOException e) {
            return new SoapResponse(-1, new byte[0], StandardCharsets.UTF_8, false, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private String envelope(String request) {
        String start = request.trim();
        if (start.startsWith("<?")) {
            start = start.substring(start.indexOf("?>") + 2).trim();
        }
        if (start.matches("(?s)<([\\w.-]+:)?Envelope[\\s>/].*")) {
            return request;
        }
        return "<soapenv:Envelope xmlns:soapenv=\"" + soapEnvNamespace + "\"><soapenv:Body>" + request
                + "</soapenv:Body></soapenv:Envelope>";
    }

    private static byte[] readAll(InputStream is) throws IOException {
        try (InputStream in = is) {
            return in.readAllBytes();
        }
    }

    /**
     * The answer to one call: the HTTP code (-1 when none came), the body, and whether it is a SOAP
     * Fault, a timeout or an answer that is neither a SOAP envelope nor a fault (unknown).
     */
    public class SoapResponse {

        private final int responseCode;
        private final String response;
        private final boolean timeout;
        private boolean fault;
        private boolean unknown;
        private String errorMsg;

        private SoapResponse(int responseCode, byte[] body, Charset charset, boolean timeout, String errorMsg) {
            this.responseCode = responseCode;
            this.response = new String(body, charset);
            this.timeout = timeout;
            this.errorMsg = errorMsg;
            if (responseCode >= 0) {
                inspect(body);
            } else if (!timeout) {
                this.unknown = true;
            }
        }

        private void inspect(byte[] body) {
            Element bodyElement = null;
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                dbf.setNamespaceAware(true);
                Element root = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
                if ("Envelope".equals(root.getLocalName()) && soapEnvNamespace.equals(root.getNamespaceURI())) {
                    bodyElement = child(root, "Body");
                }
            } catch (Exception e) {
                errorMsg = "Not a SOAP answer (HTTP " + responseCode + "): " + e.getMessage();
            }
            Element faultElement = bodyElement == null ? null : child(bodyElement, "Fault");
            if (faultElement != null) {
                fault = true;
                // SOAP 1.1 faultstring, SOAP 1.2 Reason/Text
                Element text = faultElement.getElementsByTagName("faultstring").getLength() > 0
                        ? (Element) faultElement.getElementsByTagName("faultstring").item(0) : child(faultElement, "Reason");
                errorMsg = text == null ? "SOAP Fault" : text.getTextContent().trim();
            } else if (bodyElement == null || responseCode >= 300) {
                unknown = true;
                if (errorMsg == null) {
                    errorMsg = "Unexpected answer, HTTP " + responseCode;
                }
            }
        }

        private Element child(Element parent, String localName) {
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && localName.equals(n.getLocalName()) && soapEnvNamespace.equals(n.getNamespaceURI())) {
                    return (Element) n;
                }
            }
            return null;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public boolean isFault() {
            return fault;
        }

        public boolean isTimeout() {
            return timeout;
        }

        public boolean isUnknown() {
            return unknown;
        }

        /** What went wrong: the fault text, the connection error, or null. */
        public String getErrorMsg() {
            return errorMsg;
        }

        public String getResponseAsString() {
            return response;
        }
    }
}
