/*
 * Integration test of history written by events. Setup loads the crm parties and records the
 * master id of C1 and C2 before each change. It then moves C1 twice and C2 once through
 * processDelta, and polls until the expected history rows exist. The tests read the history model
 * directly inside short read transactions. They check the values and intervals of old versions,
 * that a disabled "History" handler records nothing, and that processPurge removes the history of
 * purged instances and masters. All tests share one server, and the disabled-handler test changes
 * C1's current city, but no other test reads that city.
 */
package com.garnolor.nme.history;

import static com.garnolor.nme.internal.engine.services.ServicesTestServer.soap;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.events.INmeEventHandlerMonitoring.INmeEventHandlerMonitor;
import com.garnolor.nme.core.exec.NmeTaskProcessStatus;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.persistence.ExpectedDataSize;
import com.garnolor.nme.core.persistence.NmeSearchParameters;
import com.garnolor.nme.core.plugin.history.INmeHistory;
import com.garnolor.nme.core.plugin.history.INmeHistoryInstanceRecord;
import com.garnolor.nme.core.plugin.history.INmeHistoryMasterRecord;
import com.garnolor.nme.core.plugin.history.INmeHistoryModel;
import com.garnolor.nme.core.plugin.history.INmeHistoryReadTransaction;
import com.garnolor.nme.internal.engine.services.ServicesTestServer;

import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The history plug-in of the example engine, behind the licence check: the crm parties loaded, then
 * moved to other cities through the process-delta service; the history keeps their old values.
 */
class HistoryTest {

    @TempDir
    static Path home;
    static ServicesTestServer server;
    static INmeDataModel model;
    static INmeHistoryModel history;
    /** the masters of C1 before its moves (a party whose city changes is matched again) and of C2 before its move */
    static long prague, pilsen, c2Master;

    @BeforeAll
    static void start() throws Exception {
        server = new ServicesTestServer(home);
        model = server.getEngine().getDataModel();
        // The history model comes from the component service of the config context found in the
        // service registry.
        history = server.getServerConfig().getServiceRegistry().findService(INmeConfigContext.class)
                .getComponentService(INmeHistory.class).getModel();
        assertEquals(NmeTaskProcessStatus.FINISHED_OK, server.load("initial_crm").getStatus());
        // Each master id is read before the following move, since a city change matches the party
        // into another master and the id changes.
        prague = masterId("C1");
        move("C1", "Ann Lee", "Pilsen");
        pilsen = masterId("C1");
        move("C1", "Ann Lee", "Brno");
        c2Master = masterId("C2");
        move("C2", "Bob Marsh", "Ostrava");
        // The history rows do not have to exist when processDelta returns, so this waits up to 100
        // rounds of 100 ms (about ten seconds) for two C1 versions and one C2 version. After that
        // it goes on, and the tests' own assertions fail.
        for (int i = 0; i < 100 && (instanceHistory("C1").size() < 2 || instanceHistory("C2").isEmpty()); i++) {
            Thread.sleep(100);
        }
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    static String call(String service, String request) throws Exception {
        // Same call as in the load test, but it returns the raw response body for the caller to
        // parse.
        HttpResponse<String> r = server.send("/nme/soap/" + service, "admin", service, soap("<" + service + ">" + request + "</" + service + ">"));
        assertEquals(200, r.statusCode(), r.body());
        return r.body();
    }

    /**
     * Sends an update (change type U) for the crm party with the given source id, setting its name
     * and city.
     */
    static void move(String sourceId, String name, String city) throws Exception {
        call("processDelta", "<party><source_id>" + sourceId + "</source_id><origin>crm#party</origin><change_type>U</change_type>"
                + "<src_name>" + name + "</src_name><src_city>" + city + "</src_city></party>");
    }

    static List<INmeHistoryInstanceRecord> instanceHistory(String sourceId) throws Exception {
        List<INmeHistoryInstanceRecord> result = new ArrayList<>();
        // Results are copied into a list while the read transaction is open. Commit in finally
        // ends the transaction even when the search throws.
        INmeHistoryReadTransaction t = history.createReadTransaction();
        try {
            t.findInstanceRecords(history.getHistoryEntity(model.getInstanceLayer().getEntity("party")),
                    new NmeSearchParameters("source_id", sourceId), ExpectedDataSize.SMALL).forEach(result::add);
        } finally {
            t.commit();
        }
        return result;
    }

    static List<INmeHistoryMasterRecord> masterHistory(long id) throws Exception {
        List<INmeHistoryMasterRecord> result = new ArrayList<>();
        INmeHistoryReadTransaction t = history.createReadTransaction();
        try {
            // Same as instanceHistory, but it searches the history entity of party in the masters
            // view, by master id.
            t.findMasterRecords(history.getHistoryEntity(model.getMasterModel().getMasterView("masters").getEntity("party")),
                    new NmeSearchParameters("id", id), ExpectedDataSize.SMALL).forEach(result::add);
        } finally {
            t.commit();
        }
        return result;
    }

    static long masterId(String sourceId) throws Exception {
        String list = call("listpartyInstances", "<search><source_id>" + sourceId + "</source_id></search>");
        // The greedy (?s).* keeps the last master_id in the body. If there is none, replaceAll
        // returns the body unchanged and parseLong throws NumberFormatException.
        return Long.parseLong(list.replaceAll("(?s).*<master_id>([0-9]+)</master_id>.*", "$1"));
    }

    @Test
    void eventsKeepOldValuesOfInstancesAndMasters() throws Exception {
        // Three states (Prague, Pilsen, Brno) give two history versions; the current Brno state is
        // not history.
        List<INmeHistoryInstanceRecord> c1 = instanceHistory("C1");
        // Sorted by start, because the search order is not relied on.
        c1.sort(Comparator.comparing(INmeHistoryInstanceRecord::getValidFrom));
        assertEquals(2, c1.size());
        // The first version keeps the name as loaded, trailing space included, while the moves
        // send it without one.
        assertEquals("Ann Lee ", c1.get(0).getValue("src_name"));
        assertEquals("Prague", c1.get(0).getValue("src_city"));
        assertEquals("Pilsen", c1.get(1).getValue("src_city"));
        assertEquals("crm#party", c1.get(0).getOrigin().getName());
        // the second version starts where the first one ends
        assertEquals(c1.get(0).getValidTo(), c1.get(1).getValidFrom());
        // Checks that the first version is active and the second version's interval is not
        // reversed.
        assertTrue(c1.get(0).isActive() && !c1.get(1).getValidTo().before(c1.get(1).getValidFrom()));
        // C1 left the masters of its old cities
        List<INmeHistoryMasterRecord> left = masterHistory(prague);
        assertEquals(1, left.size());
        assertEquals("PRAGUE", left.get(0).getValue("city"));
        // Master history holds the upper-case city.
        assertEquals("PILSEN", masterHistory(pilsen).get(0).getValue("city"));
    }

    @Test
    void disabledHandlerRecordsNothing() throws Exception {
        INmeEventHandlerMonitor monitor = model.getEventHandlerMonitoring().getMonitorByName("History");
        assertTrue(monitor.isActive() && monitor.isEnabled());
        // An active monitor refuses to be disabled, so the order is deactivate, disable, and then,
        // on the way back, enable before activate.
        assertThrows(IllegalStateException.class, () -> monitor.setEnable(false));
        monitor.deactivate();
        monitor.setEnable(false);
        move("C1", "Ann Lee", "Ostrava");
        monitor.setEnable(true);
        monitor.activate();
        // The move to Ostrava made while disabled added no version, so C1 still has two.
        assertEquals(2, instanceHistory("C1").size());
    }

    @Test
    void purgeRemovesTheHistoryOfPurgedRecords() throws Exception {
        List<INmeHistoryInstanceRecord> c2 = instanceHistory("C2");
        // C2 moved once, so it has one instance version and one version of the master it left.
        assertEquals(1, c2.size());
        assertEquals(1, masterHistory(c2Master).size());
        // C2 with its master now and the one it left
        call("processPurge", "<party><id>" + c2.get(0).getId() + "</id></party><party view=\"masters\"><id>" + masterId("C2")
                + "</id></party><party view=\"masters\"><id>" + c2Master + "</id></party>");
        assertEquals(0, instanceHistory("C2").size());
        assertEquals(0, masterHistory(c2Master).size());
    }
}
