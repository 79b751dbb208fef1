/*
 * Checks that an asynchronous event handler sends one load's party events to two publishers at
 * once, using endpoints inside the test that record what they receive. A JDK HTTP server plays the
 * SOAP endpoint and answers the first plain request with a fault. A socket thread plays the
 * length-prefixed TCP receiver and acknowledges each message with one byte. The handler
 * configuration written into the server home points at the ports of both. After the load the test
 * polls both recording lists until the expected counts arrive, then stops both endpoints and
 * checks what was recorded.
 */
package com.garnolor.nme.engine.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.nme.core.exec.NmeTaskProcessStatus;
import com.garnolor.nme.internal.engine.services.ServicesTestServer;

import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EventPublishersTest {

    @TempDir
    Path home;

    /**
     * A handler publishing a load's party events over HTTP SOAP (a fault first, then retried) and
     * as length-prefixed XML over TCP (ISM): each party reaches both.
     */
    @Test
    void soapAndIsmPublishers() throws Exception {
        // Thread-safe list, because the HTTP server's handler threads add to it while the test
        // thread polls its size.
        List<String> soap = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port; the chosen port is read back through getAddress
        // when the handler configuration is built.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Only the very first request gets a fault, and only if its body lacks the word
            // "retried". Every later request, including the retried send, gets a success answer.
            // So two parties give three recorded requests: the faulted first try, its retry and
            // the second party's send.
            boolean fault = soap.isEmpty() && !body.contains("retried");
            // The recorded entry starts with the SOAPAction header exactly as sent, which a later
            // check expects in quotes.
            soap.add(ex.getRequestHeaders().getFirst("SOAPAction") + " " + body);
            byte[] answer = ("<e:Envelope xmlns:e='http://schemas.xmlsoap.org/soap/envelope/'><e:Body>"
                    + (fault ? "<e:Fault><faultcode>e:Server</faultcode><faultstring>busy</faultstring></e:Fault>" : "<ok/>")
                    + "</e:Body></e:Envelope>").getBytes(StandardCharsets.UTF_8);
            // A fault goes out with HTTP 500, as SOAP faults do, so the send counts as failed and
            // the retrying publisher tries it again.
            ex.sendResponseHeaders(fault ? 500 : 200, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        http.start();
        List<String> ism = new CopyOnWriteArrayList<>();
        // Backlog of 50, bound to the loopback address only, on a port the system picks.
        ServerSocket socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread ismServer = new Thread(() -> {
            // The loop ends once the finally block closes the server socket: accept then throws,
            // the catch swallows it, and isClosed turns true.
            while (!socket.isClosed()) {
                try (Socket s = socket.accept()) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    // Each message is a 4-byte big-endian length followed by that many UTF-8
                    // bytes, and each accepted connection carries exactly one message.
                    byte[] message = new byte[in.readInt()];
                    in.readFully(message);
                    ism.add(new String(message, StandardCharsets.UTF_8));
                    // One byte written back acknowledges the message before the connection is
                    // closed.
                    s.getOutputStream().write(1);
                } catch (Exception e) {
                    // closed
                }
            }
        });
        ismServer.start();
        // The handler keeps only instance-layer party events and stores them under its own events2
        // directory. It publishes each one through two publishers: a retrying SOAP publisher whose
        // template renders the party's source_id and cio_name, and an ISM publisher tagged with
        // target system crm.
        String events = "<eventHandlers><handler class='com.garnolor.nme.engine.event.handler.EventHandlerAsync' name='publishers'>"
                + "<filter><entities><entity name='party' layer='instance'/></entities></filter>"
                + "<persistence class='com.garnolor.nme.engine.event.persistence.file.NmeEventPersistenceFileConfig' dir='../work/events2'/>"
                + "<publishers>"
                + "<publisher class='com.garnolor.nme.engine.event.handler.publishers.RetryingPublisher' retryDelay='1'>"
                + "<delegate class='com.garnolor.nme.engine.event.handler.publishers.EventHttpSoapPublisher' url='http://127.0.0.1:"
                + http.getAddress().getPort() + "/events' soapAction='partyChanged'>"
                + "<transformer class='com.garnolor.nme.engine.event.handler.publishers.transformers.ExpressionTemplateTransformer'>"
                + "<entity name='party' layer='instance'/><template>&lt;party id=\"${new.source_id}\"&gt;${new.cio_name}&lt;/party&gt;</template>"
                + "</transformer></delegate></publisher>"
                + "<publisher class='com.garnolor.nme.engine.event.handler.publishers.IsmPublisher' host='127.0.0.1' port='"
                + socket.getLocalPort() + "' targetSystem='crm'/>"
                + "</publishers></handler></eventHandlers>";
        try (ServicesTestServer server = new ServicesTestServer(home, h -> Files.write(h.resolve("nme/events.xml"), events.getBytes(StandardCharsets.UTF_8)))) {
            assertEquals(NmeTaskProcessStatus.FINISHED_OK, server.load("initial_crm").getStatus());
            long end = System.currentTimeMillis() + 20000;
            // Waits up to 20 s for two ISM messages and three SOAP requests (two parties plus one
            // retry); on timeout it falls through and leaves the asserts to report what did
            // arrive.
            while ((ism.size() < 2 || soap.size() < 3) && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
        } finally {
            // Both endpoints are stopped even if the load fails. Stopping them before the asserts
            // keeps late arrivals out of the lists being checked.
            http.stop(0);
            socket.close();
        }
        assertEquals(2, ism.size(), ism.toString());
        // The ISM message carries the name in its loaded mixed case, while the SOAP template's
        // cio_name is checked below in upper case.
        assertTrue(ism.stream().anyMatch(m -> m.contains("targetSystem=\"crm\"") && m.contains("<src_name>Bob Marsh</src_name>")), ism.toString());
        assertTrue(soap.stream().allMatch(m -> m.startsWith("\"partyChanged\" ")), soap.toString());
        // skip(1) drops the first recorded request, the faulted one, so the match must come from a
        // successful send.
        assertTrue(soap.stream().skip(1).anyMatch(m -> m.contains("<party id=\"C1\">ANN LEE</party>")), soap.toString());
        assertTrue(soap.stream().skip(1).anyMatch(m -> m.contains("<party id=\"C2\">BOB MARSH</party>")), soap.toString());
    }
}
