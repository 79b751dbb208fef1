package com.garnolor.nme.engine.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.dqc.server.health.HealthState;
import com.garnolor.dqc.server.health.HealthStatusService;
import com.garnolor.dqc.server.health.spi.IHealthStatusProviderService;
import com.garnolor.nme.core.events.INmeEventHandlerMonitoring;
import com.garnolor.nme.core.events.INmeEventHandlerMonitoring.INmeEventHandlerMonitor.INmeEventHandlerTask;
import com.garnolor.nme.core.events.NmeEventHandlerTaskState;
import com.garnolor.nme.core.exec.NmeTaskProcessStatus;
import com.garnolor.nme.engine.ConsolePagesTest;
import com.garnolor.nme.internal.engine.services.ServicesTestServer;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EventHandlerTest {

    @TempDir
    Path home;

    /**
     * The example's event handler (events.xml) keeps the party changes of a load in files and
     * publishes them afterwards: one row per changed party lands in party_events, and the insert of
     * the one Prague party reaches the JMS queue through the retrying and filtering publishers as
     * the text of its expression template; the finished task is stored and read back (also as the
     * console's standalone page), and the handler's health sensor is OK.
     */
    @Test
    void eventsOfALoadArePublished() throws Exception {
        try (ServicesTestServer server = new ServicesTestServer(home)) {
            // With create=false this attaches to the broker already running in this JVM and does
            // not start a new one.
            javax.jms.Connection jms = new ActiveMQConnectionFactory("vm://nme?create=false").createConnection();
            jms.start();
            Session session = jms.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageConsumer events = session.createConsumer(session.createQueue("nme.events"));
            assertEquals(NmeTaskProcessStatus.FINISHED_OK, server.load("full_crm").getStatus());
            assertTrue(waitForPublished(home) > 0, "no published events");
            // Waits up to 10 s; on a timeout m is null and getText() fails.
            TextMessage m = (TextMessage) events.receive(10000);
            assertEquals("INSERT C1 ANN LEE", m.getText());
            // Any second message within half a second means more than the one Prague insert was
            // published.
            assertNull(events.receive(500));
            jms.close();

            // the published task is stored as finished and read back by its id
            INmeEventHandlerMonitoring monitoring = server.getEngine().getDataModel().getEventHandlerMonitoring();
            long end = System.currentTimeMillis() + 10000;
            INmeEventHandlerTask task = null;
            // Finished tasks are stored asynchronously; this polls for up to 10 s. On a timeout
            // task stays null and task.getId() fails.
            while (task == null && System.currentTimeMillis() < end) {
                Thread.sleep(100);
                // the example's history plug-in finishes tasks of its handler "History" too
                task = monitoring.getFinishedTasks().stream().filter(t -> "partyEvents".equals(t.getEventHandlerName())).findFirst().orElse(null);
            }
            assertEquals(NmeEventHandlerTaskState.PUBLISHED, monitoring.getFinishedTask(task.getId()).getState());
            assertEquals("partyEvents", monitoring.getFinishedTask(task.getId()).getEventHandlerName());
            ConsolePagesTest.initConsole(server);
            // "?simple" asks for the standalone page, which must start with "<html>".
            String page = server.send("/console/nmeMonitoring/eventHandlerFinished/" + task.getId() + "/?simple", "admin", null, null).body();
            assertTrue(page.startsWith("<html>") && page.contains("partyEvents") && page.contains("PUBLISHED"), page);
            HealthStatusService health = (HealthStatusService) server.getServerConfig().getServiceRegistry()
                    .findService(IHealthStatusProviderService.class);
            assertEquals(HealthState.OK, health.getRootSensorGroupProvider().getSubGroup("mdm").getSubGroup("EventHandlers")
                    .getSensor("partyEvents").getState());
        }
    }

    /**
     * Polls the test home's H2 database every 200 ms for up to 20 s and returns the first non-zero
     * count of named party_events rows, or 0 on a timeout.
     */
    static int waitForPublished(Path home) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(200);
            // A failed connection or query, such as before the table exists, counts as nothing
            // published yet, and polling goes on.
            try (Connection c = DriverManager.getConnection("jdbc:h2:" + home + "/work/db/mdc", "sa", "");
                    ResultSet rs = c.createStatement().executeQuery("select count(*) from party_events where name is not null")) {
                rs.next();
                if (rs.getInt(1) > 0) {
                    return rs.getInt(1);
                }
            } catch (SQLException e) {
                // not made yet
            }
        }
        return 0;
    }
}
