/*
 * Checks the web console pages that the engine registers, by requesting them over HTTP as the
 * admin user and looking at status codes and fragments of the returned HTML. Each test opens its
 * own ServicesTestServer in a fresh temporary home and closes it through try-with-resources. The
 * console must be registered through initConsole after the server and its engine exist and before
 * any console request. The task page test first writes an event handler configuration, then
 * produces a task for that handler with a load, and only then registers the console.
 */
package com.garnolor.nme.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.events.INmeEventHandlerMonitoring.INmeEventHandlerMonitor;
import com.garnolor.nme.core.exec.NmeTaskProcessStatus;
import com.garnolor.nme.internal.engine.services.ServicesTestServer;

import java.lang.reflect.Field;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ConsolePagesTest {

    /**
     * JUnit injects a new directory for each test, so each server starts from its own copy of the
     * files.
     */
    @TempDir
    Path home;

    /**
     * initConsole registers the menu and the two page handlers in the server's console; the pages
     * render as HTML with the engine's data, and a page's button posts its action.
     */
    @Test
    void consolePagesAreRegisteredAndRendered() throws Exception {
        try (ServicesTestServer server = new ServicesTestServer(home)) {
            initConsole(server);

            HttpResponse<String> menu = server.send("/console/", "admin", null, null);
            assertEquals(200, menu.statusCode());
            // The link to the executor page shows that the monitoring pages are in the menu.
            assertTrue(menu.body().contains("href=\"/console/nmeMonitoring/executor/\""), menu.body());

            String loads = server.send("/console/nmeInterfaces/loadOperations/", "admin", null, null).body();
            // The operation name appears as a value attribute, which is what a page's button posts
            // as its action.
            assertTrue(loads.contains("Batch load operations") && loads.contains("value=\"initial_crm\""), loads);
            String plan = server.send("/console/nmeMonitoring/operationPlan/", "admin", null, null).body();
            assertTrue(plan.contains("<th>Operation</th>"), plan);
            String handlers = server.send("/console/nmeMonitoring/eventHandlers/", "admin", null, null).body();
            assertTrue(handlers.contains("Event Handlers"), handlers);
            // These pages are checked only for a 200 status, not for their content.
            for (String page : new String[] {"nmeInterfaces/services/", "nmeInterfaces/stream/", "nmeInterfaces/exportOperations/",
                    "nmeMonitoring/executor/", "nmeMonitoring/persistence/", "nmeMonitoring/parameters/", "nmeMonitoring/statistics/",
                    "nmeMonitoring/eventHandlerFinished/"}) {
                assertEquals(200, server.send("/console/" + page, "admin", null, null).statusCode(), page);
            }
            // An unknown page under a registered group is answered with 404 rather than some
            // default page.
            assertEquals(404, server.send("/console/nmeMonitoring/nothing/", "admin", null, null).statusCode());
        }
    }

    /** The detailed instance statistics table names the systems in its first header row, beside Entity. */
    @Test
    void detailedStatisticsHeaderNamesTheSystemsBesideEntity() throws Exception {
        try (ServicesTestServer server = new ServicesTestServer(home)) {
            initConsole(server);
            String page = server.send("/console/nmeMonitoring/statistics/", "admin", null, null).body();
            // If the heading is missing, indexOf gives -1 and substring throws, so the test fails
            // with an exception rather than an assertion message.
            String detailed = page.substring(page.indexOf("Detailed Instance Data Statistics"));
            // Entity spans both header rows, so the system names that follow it sit in the first
            // row.
            assertTrue(detailed.contains("<table><tr><th rowspan=\"2\">Entity</th>"), detailed);
        }
    }

    /**
     * The item page of a task of a handler whose name has a dash ("party-events-<id>/") shows the
     * task.
     */
    @Test
    void taskPageOfAHandlerWithADashInItsName() throws Exception {
        // One handler named party-events, whose name holds the dash that the page path must cope
        // with.
        byte[] events = ("<eventHandlers><handler class='com.garnolor.nme.engine.event.handler.EventHandlerAsync' name='party-events'>"
                + "<persistence class='com.garnolor.nme.engine.event.persistence.file.NmeEventPersistenceFileConfig' dir='../work/events'/>"
                + "<publishers><publisher class='com.garnolor.nme.engine.event.handler.publishers.StdOutPublisher'>"
                + "<transformer class='com.garnolor.nme.engine.event.handler.publishers.transformers.SimpleXmlTransformer'/>"
                + "</publisher></publishers></handler></eventHandlers>").getBytes(StandardCharsets.UTF_8);
        // The second argument edits the home before the server starts, so the engine reads this
        // events.xml in place of the example's.
        try (ServicesTestServer server = new ServicesTestServer(home, h -> Files.write(h.resolve("nme/events.xml"), events))) {
            INmeEventHandlerMonitor monitor = server.getEngine().getDataModel().getEventHandlerMonitoring().getMonitorByName("party-events");
            // The monitor is deactivated before the load, and the wait below then expects the
            // load's events to show up in its task list.
            monitor.deactivate();
            assertEquals(NmeTaskProcessStatus.FINISHED_OK, server.load("initial_crm").getStatus());
            // Polls for up to 10 seconds in steps of 100 ms; if no task appears, get(0) throws
            // IndexOutOfBoundsException.
            long end = System.currentTimeMillis() + 10000;
            while (monitor.getTasks().isEmpty() && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            long id = monitor.getTasks().get(0).getId();
            initConsole(server);
            // With task id 7 the segment is party-events-7, so it holds two dashes and the handler
            // name is everything before the last one.
            HttpResponse<String> page = server.send("/console/nmeMonitoring/eventHandlers/party-events-" + id + "/", "admin", null, null);
            assertEquals(200, page.statusCode(), page.body());
            assertTrue(page.body().contains("Task Information") && page.body().contains("party-events"), page.body());
        }
    }

    /**
     * Registers the engine's console pages as NmeServerComponentInstance.start() does after its
     * licence check (the component's engine is the test server's).
     */
    public static void initConsole(ServicesTestServer server) throws Exception {
        // The instance is built from the server's config and the config context's logger, but it
        // is never started.
        NmeServerComponentInstance instance = new NmeServerComponentInstance(server.getServerConfig(),
                server.getServerConfig().getServiceRegistry().findService(INmeConfigContext.class).getLogger(), new NmeServerComponent());
        // start() is not called, so the private engine field is set by reflection; renaming that
        // field makes getDeclaredField throw NoSuchFieldException.
        Field engine = NmeServerComponentInstance.class.getDeclaredField("engine");
        engine.setAccessible(true);
        engine.set(instance, server.getEngine());
        // The pages are registered against the engine's persistence set.
        instance.initConsole(server.getEngine().getPersistenceSet());
    }
}
