package com.garnolor.nme.tool.perf.soap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.dqc.web.IHttpDispatcher;
import com.garnolor.dqc.web.jetty.JettyHttpDispatcher;
import com.garnolor.nme.internal.engine.services.ServicesTestServer;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * NmePerfSoapServiceTest posting a request file to a SOAP endpoint of a JDK HTTP server on 127.0.0.1,
 * and to a secured service of the example engine behind the licence check.
 */
class NmePerfSoapServiceTestTest {

  private static final String ENV = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>%s</soapenv:Body></soapenv:Envelope>";

  @TempDir
  Path dir;

  @Test
  void postsEachLineAndReportsTimings() throws Exception {
    AtomicInteger calls = new AtomicInteger();
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/soap", exchange -> {
      calls.incrementAndGet();
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      boolean fail = body.contains("bad") || !"ping".equals(exchange.getRequestHeaders().getFirst("SOAPAction").replace("\"", ""));
      byte[] answer = String.format(ENV, fail ? "<soapenv:Fault><faultcode>soapenv:Client</faultcode><faultstring>bad request</faultstring></soapenv:Fault>"
          : "<pong/>").getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
      exchange.sendResponseHeaders(fail ? 500 : 200, answer.length);
      try (OutputStream os = exchange.getResponseBody()) {
        os.write(answer);
      }
    });
    server.start();
    try {
      Path requests = dir.resolve("requests.txt");
      Files.write(requests, List.of("<skipped/>", "<ping n=\"1\"/>", "<ping n=\"2\"/>", "<bad/>", "<ping n=\"4\"/>"));
      Path log = dir.resolve("soap.log");

      new NmePerfSoapServiceTest().execute(new String[] {"-url=http://127.0.0.1:" + server.getAddress().getPort() + "/soap",
          "-soapAction=ping", "-requestFile=" + requests, "-logFile=" + log, "-from=1", "-parallel=3"});

      List<String> lines = Files.readAllLines(log);
      assertEquals(4, calls.get());
      assertEquals(List.of("1", "2", "4"), lines.stream().filter(l -> l.matches("\\d+ OK;\\d+"))
          .map(l -> l.substring(0, l.indexOf(' '))).sorted().collect(Collectors.toList()));
      assertTrue(lines.stream().anyMatch(l -> l.endsWith(" ERROR: 3 ERROR, at line 4, HTTP code:500")), String.join("\n", lines));
      assertTrue(lines.contains("count: 4"), String.join("\n", lines));
      assertTrue(lines.stream().anyMatch(l -> l.matches("90 percentil: \\d+")), String.join("\n", lines));
    } finally {
      server.stop(0);
    }
  }

  @Test
  void callsSecuredServiceAsTheUrlsUser() throws Exception {
    try (ServicesTestServer server = new ServicesTestServer(dir.resolve("home"))) {
      int port = ((JettyHttpDispatcher) server.getServerConfig().getServiceRegistry().findService(IHttpDispatcher.class))
          .getListener("main").getPort();
      Path requests = dir.resolve("requests.txt");
      Files.write(requests, List.of("<getTasks/>", "<getTasks/>", "<getTasks/>"));

      new NmePerfSoapServiceTest().execute(new String[] {"-url=http://admin:admin@127.0.0.1:" + port + "/nme/soap/getTasks",
          "-soapAction=getTasks", "-requestFile=" + requests, "-logFile=" + dir.resolve("soap.log"), "-parallel=2"});

      String audit = Files.readString(server.getHome().resolve("work/audit/audit.log"));
      assertEquals(3, audit.split("\"USER\":\"admin\",\"TYPE\":\"CALL_SERVICE\"", -1).length - 1, audit);
    }
  }

}
