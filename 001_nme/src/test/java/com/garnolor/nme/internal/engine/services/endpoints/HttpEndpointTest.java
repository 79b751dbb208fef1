/*
 * Sends HTTP requests to one example server shared by all tests of the class, started in a static
 * temporary folder before them and closed after them. No test runs a load or changes data. SOAP
 * requests are wrapped by soap() and carry a SOAPAction header, while XML-RPC requests send a bare
 * body. send uses GET when the body is null.
 */
package com.garnolor.nme.internal.engine.services.endpoints;

import static com.garnolor.nme.internal.engine.services.ServicesTestServer.soap;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.nme.internal.engine.services.ServicesTestServer;

import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The HTTP endpoints of the example's services.xml: SOAP (service call, service list, WSDL, fault)
 * and XML-RPC.
 */
class HttpEndpointTest {

    @TempDir
    static Path home;
    static ServicesTestServer server;

    @BeforeAll
    static void start() throws Exception {
        server = new ServicesTestServer(home);
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void soapRequestRunsServiceAndPrefixListsAndDescribesServices() throws Exception {
        // The response repeats the request's SOAPAction as a header.
        HttpResponse<String> r = server.send("/nme/soap/getReadWriteMode", "admin", "getReadWriteMode", soap("<getReadWriteMode/>"));
        assertEquals(200, r.statusCode());
        assertTrue(r.body().contains("<getReadWriteModeResponse xmlns=\"http://www.garnolor.com/ws/nme/getReadWriteMode\">"), r.body());
        assertTrue(r.body().contains("<readWriteMode>RW</readWriteMode>"), r.body());
        assertEquals("getReadWriteMode", r.headers().firstValue("SOAPAction").orElse(null));

        // A GET on the SOAP root lists the services as links to their paths, getModel among them.
        r = server.send("/nme/soap", "admin", null, null);
        assertTrue(r.body().contains("<a href='/nme/soap/getModel'>getModel</a>"), r.body());

        // Adding ?wsdl describes one service, in document style and with its SOAPAction.
        r = server.send("/nme/soap/getModel?wsdl", "admin", null, null);
        assertEquals(200, r.statusCode());
        assertTrue(r.body().contains("<wsdl:definitions"), r.body());
        assertTrue(r.body().contains("<xsd:element name=\"getModelResponse\" type=\"GetModelResponseType\"/>"), r.body());
        assertTrue(r.body().contains("<soap:operation soapAction=\"getModel\" style=\"document\"/>"), r.body());
    }

    @Test
    void clientErrorsComeBackAsFaults() throws Exception {
        // taskId abc is not a number, so parsing it fails with NumberFormatException. That comes
        // back as a client fault with status 400.
        HttpResponse<String> r = server.send("/nme/soap/getTaskStatus", "admin", "getTaskStatus", soap("<getTaskStatus><taskId>abc</taskId></getTaskStatus>"));
        assertEquals(400, r.statusCode());
        assertTrue(r.body().contains("<faultcode>soapenv:Client</faultcode>"), r.body());
        assertTrue(r.body().contains("<e:code>java.lang.NumberFormatException</e:code>"), r.body());

    }

    @Test
    void mismatchedSoapActionComesBackAsFault() throws Exception {
        // The SOAPAction names another service than the path does, so the request is refused with
        // a server fault and status 500.
        HttpResponse<String> r = server.send("/nme/soap/getReadWriteMode", "admin", "getTasks", soap("<getReadWriteMode/>"));
        assertEquals(500, r.statusCode());
        assertTrue(r.body().contains("<faultcode>soapenv:Server</faultcode>"), r.body());
        assertTrue(r.body().contains("Invalid SOAPAction"), r.body());
    }

    @Test
    void xmlRpcRequestRunsService() throws Exception {
        // XML-RPC takes the bare element, with no envelope and no SOAPAction.
        HttpResponse<String> r = server.send("/nme/xmlrpc/getTasks", "admin", null, "<getTasks/>");
        assertEquals(200, r.statusCode());
        assertTrue(r.body().contains("<getTasksResponse>"), r.body());

        // Without a taskId the call fails, and the error comes back with status 500 as a text
        // starting with the failing service's path rather than as a SOAP fault.
        r = server.send("/nme/xmlrpc/getTaskStatus", "admin", null, "<getTaskStatus/>");
        assertEquals(500, r.statusCode());
        assertTrue(r.body().startsWith("Error while handling request to service '/getTaskStatus'"), r.body());
    }
}
