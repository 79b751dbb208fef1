/*
 * Integration test of the history loaded in bulk rather than built from events. One
 * ServicesTestServer in a temporary home is shared by every test, and the initial history load
 * runs once before any of them. The tests then read that history through the SOAP history services
 * and the history export, and check that running the same load a second time fails and changes
 * nothing. The refused-load tests do not depend on the order JUnit picks, because the tables are
 * already filled before the first test runs.
 */
package com.garnolor.nme.history;

import static com.garnolor.nme.internal.engine.services.ServicesTestServer.soap;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.garnolor.dqc.commons.security.BaseIdentity;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.exec.INmeTaskHandle;
import com.garnolor.nme.core.exec.NmeTaskProcessStatus;
import com.garnolor.nme.core.exec.NmeTaskSource;
import com.garnolor.nme.core.batch.INmeBatchOperation;
import com.garnolor.nme.core.persistence.INmePersistentTransaction;
import com.garnolor.nme.core.plugin.history.INmeHistory;
import com.garnolor.nme.core.plugin.history.INmeHistoryModel;
import com.garnolor.nme.internal.engine.services.ServicesTestServer;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The history of the example engine filled by its initial history load (the old values in
 * example/data/party_history.csv and party_master_history.csv), behind the licence check, and read
 * through the history services over HTTP and through the history export.
 */
class HistoryLoadTest {

    @TempDir
    static Path home;
    static ServicesTestServer server;

    @BeforeAll
    static void start() throws Exception {
        server = new ServicesTestServer(home);
        // Asserting here fails the whole class at setup if the load fails, so no test runs on an
        // empty history.
        assertEquals(NmeTaskProcessStatus.FINISHED_OK, run(server.getEngine().getBatchInterface().getLoadOperationByName("initial_history")));
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    /**
     * Starts the operation with no parameters, as a command-line task of the admin identity, then
     * blocks on waitFor so the status returned is the final one, not a running one.
     */
    static NmeTaskProcessStatus run(INmeBatchOperation op) throws Exception {
        INmeTaskHandle h = op.invoke(Collections.emptyMap(), new NmeTaskSource(NmeTaskSource.COMMNAD_LINE, new BaseIdentity("admin", "admin")));
        h.waitFor();
        return h.getStatus();
    }

    /** The values of the element in the response of the service, in their order. */
    static String values(String service, String request, String element) throws Exception {
        // The request is wrapped in an element named after the service and passed through soap,
        // then posted as admin to the service's own path.
        HttpResponse<String> r = server.send("/nme/soap/" + service, "admin", service, soap("<" + service + ">" + request + "</" + service + ">"));
        // The body is the failure message, so a SOAP fault shows up in the test report.
        assertEquals(200, r.statusCode(), r.body());
        StringBuilder sb = new StringBuilder();
        // The pattern captures only text up to the next '<', so it matches leaf elements; an empty
        // element yields an empty value.
        for (Matcher m = Pattern.compile("<" + element + ">([^<]*)<").matcher(r.body()); m.find(); ) {
            // A comma goes only between values, so no match gives "" and one match gives the bare
            // value.
            sb.append(sb.length() == 0 ? "" : ",").append(m.group(1));
        }
        return sb.toString();
    }

    @Test
    void servicesReadTheHistoryFromToAndAt() throws Exception {
        String instance = "getpartyInstanceHistoryById";
        // No time query returns both versions, with the later one (Ann Lee) before the earlier.
        assertEquals("Ann Lee,Ann Smith", values(instance, "<id>1</id>", "src_name"));
        assertEquals("Ann Smith", values(instance, "<id>1</id><timeQuery><at>2026-02-01T00:00:00</at></timeQuery>", "src_name"));
        // The upper bound lies before the moment Ann Lee's version begins, so only the first
        // version is returned.
        assertEquals("Ann Smith", values(instance, "<id>1</id><timeQuery><to>2026-03-01T11:00:00</to></timeQuery>", "src_name"));
        assertEquals("Pilsen", values(instance, "<source_id>C1</source_id><origin>crm#party</origin><timeQuery><from>2026-03-01T12:00:00</from></timeQuery>", "src_city"));
        assertEquals("PRAGUE", values("getpartymastersHistoryById", "<id>5</id><timeQuery><at>2026-01-05T08:00:00</at></timeQuery>", "city"));
        // Asking at the exact end of master 5's only version returns nothing, so its end bound is
        // exclusive.
        assertEquals("", values("getpartymastersHistoryById", "<id>5</id><timeQuery><at>2026-03-01T12:00:00</at></timeQuery>", "city"));
    }

    @Test
    void historyLoadIntoFilledTablesIsRefused() throws Exception {
        // The tables were filled in setup, so this second load must fail, whatever the test order.
        assertEquals(NmeTaskProcessStatus.FINISHED_FAILURE, run(server.getEngine().getBatchInterface().getLoadOperationByName("initial_history")));
        assertEquals("Ann Lee,Ann Smith", values("getpartyInstanceHistoryById", "<id>1</id>", "src_name"));
    }

    @Test
    void refusedHistoryLoadLeavesNoHistoryTransactionOpen() throws Exception {
        assertEquals(NmeTaskProcessStatus.FINISHED_FAILURE, run(server.getEngine().getBatchInterface().getLoadOperationByName("initial_history")));
        INmeHistoryModel history = server.getServerConfig().getServiceRegistry().findService(INmeConfigContext.class)
                .getComponentService(INmeHistory.class).getModel();
        // This transaction is only used to obtain an id, and it is rolled back at once.
        INmePersistentTransaction first = history.createWriteTransaction();
        long firstId = first.getTransactionId();
        first.rollback();
        INmePersistentTransaction second = history.createWriteTransaction();
        try {
            // an older transaction still open keeps the finished first one listed apart
            assertFalse(second.getTransactionReference().getCommitedTransactionsIds().contains(firstId));
        } finally {
            // Rolling back in finally keeps a failed assertion from leaving a write transaction
            // open on the shared server.
            second.rollback();
        }
    }

    @Test
    void exportWritesTheHistoryOfInstancesAndMasters() throws Exception {
        assertEquals(NmeTaskProcessStatus.FINISHED_OK, run(server.getEngine().getBatchInterface().getExportOperationByName("export_history")));
        List<String> instances = Files.readAllLines(home.resolve("work/party_history.csv"));
        // The header names the columns; the first version's end equals the second version's start.
        assertEquals(Arrays.asList("id,source_id,eng_origin,eng_valid_from,eng_valid_to,eng_active,src_name,src_city",
                "1,C1,crm#party,2026-01-05 08:00:00,2026-03-01 12:00:00,true,Ann Smith,Prague",
                "1,C1,crm#party,2026-03-01 12:00:00,2026-06-30 18:00:00,true,Ann Lee,Pilsen"), instances);
        // Index 1 is the first data row after the header; the master's values are upper case.
        assertEquals("5,2026-01-05 08:00:00,2026-03-01 12:00:00,ANN SMITH,PRAGUE", Files.readAllLines(home.resolve("work/party_master_history.csv")).get(1));
    }
}
