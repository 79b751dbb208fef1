/*
 * Checks that task listeners react when a task finishes successfully. A JDK HttpServer on a free
 * loopback port records each request it gets into a thread-safe list and answers with a fixed SOAP
 * envelope. The first test attaches shell, HTTP, SOAP and SQL listeners to the engine's task
 * executor and runs a load. It then checks every side effect: the recorded requests, a file
 * written by the shell command, and a row in the H2 database. The second test calls a listener's
 * taskSucceeded directly and checks the Authorization header it sent. In both tests the HTTP
 * server is stopped in a finally block, so its port is freed even when an assertion fails.
 */
package com.garnolor.nme.engine.monitoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.dqc.io.http.CommonHttpClient;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.exec.INmeTaskHandle;
import com.garnolor.nme.core.exec.NmeTaskProcessStatus;
import com.garnolor.nme.core.monitoring.INmeTaskListener;
import com.garnolor.nme.internal.engine.services.ServicesTestServer;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TaskListenersTest {

    @TempDir
    Path home;

    /**
     * Shell, HTTP, HTTP SOAP and SQL task listeners added to the executor each react to a load
     * task that succeeds, with the task's name in what they send.
     */
    @Test
    void listenersAreFiredByATask() throws Exception {
        // Server handler threads add to the list while the test thread reads it, hence a
        // copy-on-write list.
        List<String> received = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, which is read back from getAddress below; a
        // backlog of 0 means the system default.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            // getFirst gives null when the header is absent, so plain HTTP requests are recorded
            // with "null" in this place.
            String soapAction = ex.getRequestHeaders().getFirst("SOAPAction");
            // Each entry is "path action body", for example "/http null done <task name>".
            received.add(ex.getRequestURI().getPath() + " " + soapAction + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] answer = "<Envelope xmlns='http://schemas.xmlsoap.org/soap/envelope/'><Body><ok/></Body></Envelope>".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "text/xml");
            // The length must be sent with the headers before the body is written, and it must
            // match the byte count.
            ex.sendResponseHeaders(200, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        http.start();
        String url = "http://127.0.0.1:" + http.getAddress().getPort();
        try (ServicesTestServer server = new ServicesTestServer(home)) {
            // The table is created in the H2 database under the home before any listener runs; the
            // check at the end opens the same URL.
            try (Connection c = DriverManager.getConnection("jdbc:h2:" + home + "/work/db/mdc", "sa", "")) {
                c.createStatement().execute("create table task_log(id bigint, name varchar(100))");
            }
            INmeConfigContext ctx = server.getServerConfig().getServiceRegistry().findService(INmeConfigContext.class);

            ShellTaskListener shell = new ShellTaskListener();
            // The shell expands $TASK_NAME, and the quotes keep a name with spaces as one argument
            // of echo.
            shell.setWhenSucceeded("echo \"$TASK_NAME\" > " + home.resolve("shell.txt"));
            HttpTaskListener httpListener = new HttpTaskListener();
            httpListener.setUrl(url + "/http");
            // ${TASK_NAME} in the body is replaced with the task's name, so the server should see
            // "done <name>".
            httpListener.setWhenSucceeded("done ${TASK_NAME}");
            HttpSoapTaskListener soap = new HttpSoapTaskListener();
            soap.setUrl(url + "/soap");
            soap.setSoapAction("taskDone");
            soap.setWhenSucceeded("<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/'><soapenv:Body>"
                    + "<done>${TASK_NAME}</done></soapenv:Body></soapenv:Envelope>");
            SqlTaskListener sql = new SqlTaskListener();
            sql.setDbConnection("mdc");
            // :TASK_ID and :TASK_NAME are bound to the task's id and name; both are checked
            // against the handle below.
            sql.setWhenSucceeded("insert into task_log(id, name) values (:TASK_ID, :TASK_NAME)");
            for (INmeTaskListener l : new INmeTaskListener[] {shell, httpListener, soap, sql}) {
                // Each listener is initialised with the config context and its logger before it is
                // added to the executor.
                l.init(ctx, ctx.getLogger());
                server.getEngine().getTaskExecutor().addListener(l);
            }

            INmeTaskHandle h = server.load("full_crm");
            assertEquals(NmeTaskProcessStatus.FINISHED_OK, h.getStatus());
            long end = System.currentTimeMillis() + 10000;
            // Waits up to 10 seconds for two requests, one from the HTTP listener and one from the
            // SOAP listener.
            while (received.size() < 2 && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            String name = h.getName();
            assertTrue(received.contains("/http null done " + name), received.toString());
            // The SOAP action header arrives with its quotes, and the body must carry the name
            // substituted into the envelope.
            assertTrue(received.stream().anyMatch(r -> r.startsWith("/soap \"taskDone\"") && r.contains("<done>" + name + "</done>")), received.toString());
            // trim removes the newline that echo appends.
            assertEquals(name, new String(Files.readAllBytes(home.resolve("shell.txt")), StandardCharsets.UTF_8).trim());
            try (Connection c = DriverManager.getConnection("jdbc:h2:" + home + "/work/db/mdc", "sa", "");
                    ResultSet rs = c.createStatement().executeQuery("select id, name from task_log")) {
                assertTrue(rs.next());
                assertEquals(h.getId(), rs.getLong(1));
                assertEquals(name, rs.getString(2));
            }
        } finally {
            http.stop(0);
        }
    }

    /**
     * An HTTP task listener given a URL resource by name sends the user and password of that
     * resource.
     */
    @Test
    void httpListenerSendsTheCredentialsOfItsUrlResource() throws Exception {
        List<String> received = new CopyOnWriteArrayList<>();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            // String.valueOf records a missing header as the text "null", so the comparison below
            // still shows its absence.
            received.add(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
            // Status 204 with length -1 sends no response body.
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        http.start();
        // The resource is spliced in right after the opening urlResources tag of server.xml before
        // the server starts; if the tag is absent, replace changes nothing.
        String resource = "<urlResources><resource name=\"tasks\" url=\"http://127.0.0.1:" + http.getAddress().getPort()
                + "/http\" username=\"listener\" password=\"secret\"/>";
        try (ServicesTestServer server = new ServicesTestServer(home, h -> Files.write(h.resolve("server.xml"),
                new String(Files.readAllBytes(h.resolve("server.xml")), StandardCharsets.UTF_8).replace("<urlResources>", resource)
                        .getBytes(StandardCharsets.UTF_8)))) {
            INmeConfigContext ctx = server.getServerConfig().getServiceRegistry().findService(INmeConfigContext.class);
            HttpTaskListener httpListener = new HttpTaskListener();
            // The listener names the resource instead of a URL, and takes the URL and credentials
            // from it.
            httpListener.setUrlResourceName("tasks");
            httpListener.setWhenSucceeded("done");
            httpListener.init(ctx, ctx.getLogger());
            // This listener is never added to the executor, so this direct call with a finished
            // load's handle is the only thing that makes it send.
            httpListener.taskSucceeded(server.load("full_crm"));
            // Exactly one request is expected, with a Basic header built by the same helper from
            // the resource's user and password.
            assertEquals(List.of(CommonHttpClient.basicAuthorization("listener", "secret")), received);
        } finally {
            http.stop(0);
        }
    }
}
