/*
 * Tests that stored event sessions survive, first with file persistence across a server restart,
 * then with database persistence. The restart test runs two servers in turn on separate homes. The
 * handler is deactivated on the first, so its events are only stored. The first home's event files
 * are then copied into the second home before that server starts. One local HTTP endpoint outlives
 * both servers and records every SOAP body. The database tests each use their own in-memory H2
 * database, and a helper creates and commits a session holding one event.
 */
package com.garnolor.nme.engine.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.dqc.commons.logging.loggers.StdOutLogger;
import com.garnolor.dqc.commons.serialize.Serialize;
import com.garnolor.dqc.commons.sql.PooledDataSource;
import com.garnolor.nme.core.exec.NmeTaskProcessStatus;
import com.garnolor.nme.engine.event.persistence.INmeEventPersistedSession;
import com.garnolor.nme.engine.event.persistence.db.NmeEventPersistenceDb;
import com.garnolor.nme.internal.engine.services.ServicesTestServer;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EventRestartTest {

    @TempDir
    Path first;

    @TempDir
    Path second;

    /**
     * Events kept while the handler is deactivated stay in its files; a server started on those
     * files publishes them.
     */
    @Test
    void storedSessionIsPublishedAfterRestart() throws Exception {
        // Thread-safe, because the HTTP handler threads add to it while the test thread polls its
        // size.
        List<String> received = new CopyOnWriteArrayList<>();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            received.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Every request is answered with an empty SOAP body and status 200; this endpoint
            // never returns a fault.
            byte[] answer = "<e:Envelope xmlns:e='http://schemas.xmlsoap.org/soap/envelope/'><e:Body/></e:Envelope>".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        http.start();
        byte[] events = ("<eventHandlers><handler class='com.garnolor.nme.engine.event.handler.EventHandlerAsync' name='restart'>"
                + "<persistence class='com.garnolor.nme.engine.event.persistence.file.NmeEventPersistenceFileConfig' dir='../work/events'/>"
                + "<publishers><publisher class='com.garnolor.nme.engine.event.handler.publishers.EventHttpSoapPublisher' url='http://127.0.0.1:"
                + http.getAddress().getPort() + "/events' soapAction='changed'>"
                + "<transformer class='com.garnolor.nme.engine.event.handler.publishers.transformers.ExpressionTemplateTransformer'>"
                + "<entity name='party' layer='instance'/><template>&lt;party id=\"${new.source_id}\"/&gt;</template>"
                + "</transformer></publisher></publishers></handler></eventHandlers>").getBytes(StandardCharsets.UTF_8);
        try {
            try (ServicesTestServer server = new ServicesTestServer(first, h -> Files.write(h.resolve("nme/events.xml"), events))) {
                // Deactivating the monitor before the load means the load's party events are kept
                // in the handler's files but not sent.
                server.getEngine().getDataModel().getEventHandlerMonitoring().getMonitorByName("restart").deactivate();
                assertEquals(NmeTaskProcessStatus.FINISHED_OK, server.load("initial_crm").getStatus());
                // A short pause gives an active publisher time to send; an empty list afterwards
                // shows nothing went out while the handler was deactivated.
                Thread.sleep(500);
                assertEquals(0, received.size());
            }
            // The second server gets the same handler configuration. Before it starts, it also
            // gets a copy of the work/events tree left in the first home.
            try (ServicesTestServer server = new ServicesTestServer(second, h -> {
                Files.write(h.resolve("nme/events.xml"), events);
                Path stored = first.resolve("work/events");
                try (Stream<Path> files = Files.walk(stored)) {
                    // Files.walk yields the root first and each directory before its contents, so
                    // createDirectories runs before any copy into that directory. The walk's root
                    // maps to the second home's work/events itself.
                    for (Path p : (Iterable<Path>) files::iterator) {
                        Path target = h.resolve("work/events").resolve(stored.relativize(p).toString());
                        if (Files.isDirectory(p)) {
                            Files.createDirectories(target);
                        } else {
                            Files.copy(p, target);
                        }
                    }
                }
            })) {
                // Nothing is loaded on the second server, so any request must come from the copied
                // sessions. The loop waits up to 10 s for the two parties C1 and C2.
                long end = System.currentTimeMillis() + 10000;
                while (received.size() < 2 && System.currentTimeMillis() < end) {
                    Thread.sleep(100);
                }
            }
        } finally {
            // The endpoint stops after both servers have closed, even when one of them failed.
            http.stop(0);
        }
        assertTrue(received.stream().anyMatch(r -> r.contains("<party id=\"C1\"/>")), received.toString());
        assertTrue(received.stream().anyMatch(r -> r.contains("<party id=\"C2\"/>")), received.toString());
    }

    /** A session of the given id holding one event of the type, committed. */
    private static INmeEventPersistedSession<String> committedSession(NmeEventPersistenceDb<String> persistence, long id,
            String type, String event) throws Exception {
        // The one value fills all four creation arguments; the reload test later reads it back
        // through getId.
        INmeEventPersistedSession<String> session = persistence.createSession(id, id, id, id);
        session.addEvent(type, event);
        // Commits in two steps: prepareCommit first, then commit with the current time as the
        // commit instant.
        session.prepareCommit();
        session.commit(Instant.now());
        return session;
    }

    /**
     * Sessions kept in a database: a publishing session reads only the event types it stored
     * itself, not those of another session.
     */
    @Test
    void dbSessionReadsOnlyItsOwnEventTypes() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open. Each
        // test uses its own database name, so the tests never share tables.
        PooledDataSource db = new PooledDataSource("events", "jdbc:h2:mem:eventTypes;DB_CLOSE_DELAY=-1", "sa", "");
        // Every event type maps to the string serializer, matching the String events these tests
        // store.
        NmeEventPersistenceDb<String> persistence = new NmeEventPersistenceDb<>(db, "eh_", type -> Serialize.STRING, new StdOutLogger("test"));
        try {
            INmeEventPersistedSession<String> first = committedSession(persistence, 1, "party", "P1");
            // A second committed session with a different event type, stored in the same database,
            // is what the first session must not read.
            committedSession(persistence, 2, "address", "A1");
            // The event types are read after startPublishing; only party comes back, not address.
            first.startPublishing();
            assertEquals(List.of("party"), first.getEventTypes());
        } finally {
            // The persistence closes before the pool it takes its connections from.
            persistence.close();
            db.close();
        }
    }

    /**
     * Sessions kept in a database: a reload drops the receiving session it deletes from the
     * listed sessions and keeps the committed one as it is.
     */
    @Test
    void dbReloadDropsTheSessionsItDeletes() throws Exception {
        PooledDataSource db = new PooledDataSource("events", "jdbc:h2:mem:eventReload;DB_CLOSE_DELAY=-1", "sa", "");
        NmeEventPersistenceDb<String> persistence = new NmeEventPersistenceDb<>(db, "eh_", type -> Serialize.STRING, new StdOutLogger("test"));
        try {
            INmeEventPersistedSession<String> ready = committedSession(persistence, 1, "party", "P1");
            // Session 2 is created but never committed, so it stays a receiving session.
            persistence.createSession(2, 2, 2, 2);
            persistence.reloadSessions();
            List<INmeEventPersistedSession<String>> sessions = persistence.getSessions();
            assertEquals(List.of(1L), sessions.stream().map(INmeEventPersistedSession::getId).collect(Collectors.toList()));
            // assertSame shows the reload kept the very object of the committed session rather
            // than building a new one.
            assertSame(ready, sessions.get(0));
        } finally {
            persistence.close();
            db.close();
        }
    }
}
