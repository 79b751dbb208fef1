/*
 * Starts one server for all tests, after adding a processPartyDelta service with central parties
 * and dependent addresses to services.xml. It then loads crm's parties through the multi-load
 * service. Three helpers carry the calls: call sends SOAP as admin and requires status 200, first
 * pulls the text of an element out of a response by regex, and runTask starts a task through a
 * service and polls getTaskStatus until it ends. The tests exercise the batch-control, read,
 * search, traversal, cleanse, identify, delta, purge, master authoring, mode, statistics and
 * override services. The last test drives the restart record processor directly with fake objects
 * instead of through HTTP. All tests share the server and its data, so writes of one test are
 * visible to the others.
 */
package com.garnolor.nme.internal.engine.services.handlers;

import static com.garnolor.nme.dqc.PlanTestSupport.fake;
import static com.garnolor.nme.internal.engine.services.ServicesTestServer.soap;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeInstanceRecordMetadata;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.internal.engine.services.ServicesTestServer;
import com.garnolor.nme.internal.engine.services.handlers.rw.WsRestartRecordProcessorProvider;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The services of the example's services.xml, called as SOAP over HTTP by the admin user, on the
 * parties of the source system crm loaded through the batch-control service (a multi-load).
 */
class ServicesTest {

    /**
     * The directory is static because the server is built in the static BeforeAll method.
     */
    @TempDir
    static Path home;
    static ServicesTestServer server;
    /**
     * Kept so that the getTasks test can find the load task started here.
     */
    static String loadTaskId;

    @BeforeAll
    static void start() throws Exception {
        // processPartyDelta: the parties with their addresses as dependent records
        server = new ServicesTestServer(home, h -> {
            // The edit runs on the home before the server starts, so the engine reads the changed
            // services.xml.
            Path services = h.resolve("nme/services.xml");
            // The match must hit the closing tag with exactly four spaces in front; if it does
            // not, nothing is added and calls to processPartyDelta fail.
            Files.write(services, new String(Files.readAllBytes(services), StandardCharsets.UTF_8).replace("    </services>",
                    "        <service class=\"com.garnolor.nme.internal.engine.services.handlers.ProcessDeltaService\" name=\"processPartyDelta\" sourceDeletionStrategy=\"DEACTIVATE\">"
                    + "<entities><entity class=\"com.garnolor.nme.internal.engine.services.handlers.rw.CentralEntity\" name=\"party\" keyColumn=\"source_id\"/>"
                    + "<entity class=\"com.garnolor.nme.internal.engine.services.handlers.rw.DependentEntity\" name=\"address\" keyColumn=\"src_party_id\" centralEntity=\"party\"/>"
                    + "</entities></service>\n    </services>").getBytes(StandardCharsets.UTF_8));
        });
        // A multi-load of a single operation; runTask returns only after it has finished with
        // FINISHED_OK.
        loadTaskId = runTask("invokeMultiLoadOperation", "<invokeMultiLoadOperation><operations><operation>initial_crm</operation></operations></invokeMultiLoadOperation>");
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    /** Calls a service, expects success and gives the response. */
    static String call(String service, String request) throws Exception {
        // Every service is called as the admin user, with the service name as the third argument
        // and the request wrapped by soap().
        HttpResponse<String> r = server.send("/nme/soap/" + service, "admin", service, soap(request));
        assertEquals(200, r.statusCode(), r.body());
        return r.body();
    }

    /** The text of the first element of the name in the response. */
    static String first(String response, String element) {
        // Matches only an element without attributes whose text holds no '<'; for example,
        // "<r><id>5</id><master_id>9</master_id></r>" gives 5 for "id" and 9 for "master_id",
        // since "<id>" does not occur inside "<master_id>".
        Matcher m = Pattern.compile("<" + element + ">([^<]*)</" + element + ">").matcher(response);
        // When the element is missing, the failure message holds the whole response.
        assertTrue(m.find(), element + " in " + response);
        return m.group(1);
    }

    /** Starts a task through a service and waits for it through getTaskStatus; gives its id. */
    static String runTask(String service, String request) throws Exception {
        String taskId = first(call(service, request), "taskId");
        // Up to 100 polls 200 ms apart, so about 20 seconds before the AssertionError below.
        for (int i = 0; i < 100; i++) {
            String status = first(call("getTaskStatus", "<getTaskStatus><taskId>" + taskId + "</taskId></getTaskStatus>"), "status");
            // Any status other than RUNNING or WAITING ends the wait, and it must then be
            // FINISHED_OK.
            if (!status.equals("RUNNING") && !status.equals("WAITING")) {
                assertEquals("FINISHED_OK", status, service);
                return taskId;
            }
            Thread.sleep(200);
        }
        throw new AssertionError(service + " did not finish");
    }

    @Test
    void batchControlRunsLoadsAndExportsAndListsTasks() throws Exception {
        runTask("invokeExportOperation", "<invokeExportOperation><name>export_party</name></invokeExportOperation>");
        // The export file is decoded with the platform's default charset.
        assertTrue(new String(Files.readAllBytes(home.resolve("work/party_export.csv"))).contains("ANN LEE"));
        String tasks = call("getTasks", "<getTasks/>");
        // The task list includes the multi-load started in start().
        assertTrue(tasks.contains("<id>" + loadTaskId + "</id>"), tasks);
        assertTrue(tasks.contains("<typeId>batchExport.export_party</typeId>"), tasks);
    }

    @Test
    void readServicesFindInstancesAndMasters() throws Exception {
        // Searches instances by their source city, then reuses the first record's ids in the calls
        // below.
        String list = call("listpartyInstances", "<listpartyInstances><search><src_city>Prague</src_city></search></listpartyInstances>");
        String id = first(list, "id");
        String masterId = first(list, "master_id");
        // Reading the same instance by its id gives the same cleansed name.
        assertEquals(first(list, "cio_name"), first(call("getpartyInstanceById", "<getpartyInstanceById><id>" + id + "</id></getpartyInstanceById>"), "cio_name"));
        assertTrue(call("searchpartyInstances", "<searchpartyInstances><search><source_id>" + first(list, "source_id") + "</source_id></search></searchpartyInstances>")
                .contains("<id>" + id + "</id>"));

        String master = call("getpartymastersById", "<getpartymastersById><id>" + masterId + "</id></getpartymastersById>");
        // The master's name equals the instance's cleansed name.
        assertEquals(first(list, "cio_name"), first(master, "name"));
        assertTrue(call("listpartymasters", "<listpartymasters/>").contains("<id>" + masterId + "</id>"));
        // The master search uses the upper-case PRAGUE, as the master holds the cleansed city,
        // while the instance search used src_city Prague.
        assertTrue(call("searchpartymasters", "<searchpartymasters><search><city>PRAGUE</city></search></searchpartymasters>").contains("<id>" + masterId + "</id>"));

        // The traversal starts from a source record given by entity, origin and source id, and
        // must reach that record's master.
        String traversal = call("genericmastersTraversal", "<genericmastersTraversal><startWith entity=\"party\" origin=\"crm#party\" sourceId=\""
                + first(list, "source_id") + "\"/></genericmastersTraversal>");
        assertTrue(traversal.contains("<id>" + masterId + "</id>"), traversal);
    }

    @Test
    void identifyAndCleanseRunTheModelsPlans() throws Exception {
        // The leading space and lower case in the name test the cleansing: the result below is
        // "ANN LEE".
        String record = "<sourceSystem>crm</sourceSystem><record><attributes><src_name> ann lee</src_name><src_city>prague</src_city></attributes></record>";
        String cleansed = call("cleanseParty", "<cleanseParty>" + record + "</cleanseParty>");
        assertEquals("ANN LEE", first(cleansed, "cio_name"));
        String identified = call("identifyParty", "<identifyParty>" + record + "</identifyParty>");
        // identifyParty answers with the name of the master that the record matches.
        assertEquals("ANN LEE", first(identified, "name"));
    }

    @Test
    void processDeltaWritesPreviewsAndRunsAsync() throws Exception {
        String party = "<party><source_id>%s</source_id><origin>crm#party</origin><change_type>I</change_type>"
                + "<src_name>Eva Novak</src_name><src_city>Brno</src_city></party>";
        // The preview already shows the cleansed name.
        String preview = call("processDeltaPreview", "<processDeltaPreview>" + String.format(party, "D1") + "</processDeltaPreview>");
        assertTrue(preview.contains("EVA NOVAK"), preview);
        String written = call("processDelta", "<processDelta>" + String.format(party, "D1") + "</processDelta>");
        assertTrue(written.contains("sourceId=\"D1\""), written);
        // The asynchronous call returns a task id, and processDeltaAsyncGet then gives that task's
        // result.
        String taskId = runTask("processDeltaAsync", "<processDeltaAsync>" + String.format(party, "D2") + "</processDeltaAsync>");
        assertTrue(call("processDeltaAsyncGet", "<processDeltaAsyncGet><taskId>" + taskId + "</taskId></processDeltaAsyncGet>").contains("sourceId=\"D2\""));
        String list = call("listpartyInstances", "<listpartyInstances><search><src_city>Brno</src_city></search></listpartyInstances>");
        // Both the synchronous and the asynchronous write are stored and found by city.
        assertTrue(list.contains("<source_id>D1</source_id>") && list.contains("<source_id>D2</source_id>"), list);
    }

    @Test
    void processDeltaKeepsDependentRecordsSentBeforeTheirCentralRecord() throws Exception {
        // The address comes before its party in the request and refers to it through src_party_id
        // P3.
        String written = call("processPartyDelta", "<processPartyDelta>"
                + "<address><source_id>A1</source_id><origin>crm#address</origin><src_party_id>P3</src_party_id><src_street>Long 1</src_street></address>"
                + "<party><source_id>P3</source_id><origin>crm#party</origin><change_type>I</change_type><src_name>Ola Berg</src_name><src_city>Zlin</src_city></party>"
                + "</processPartyDelta>");
        assertTrue(written.contains("sourceId=\"A1\""), written);
        // The party's cio_streets holds the address's street, so the address was kept and linked
        // to P3.
        assertEquals("Long 1", first(call("listpartyInstances", "<listpartyInstances><search><src_name>Ola Berg</src_name></search></listpartyInstances>"), "cio_streets"));
    }

    @Test
    void matchPurgeAndMasterProcessing() throws Exception {
        String list = call("listpartyInstances", "<listpartyInstances><search><src_name>Bob Marsh</src_name></search></listpartyInstances>");
        String id = first(list, "id");
        // Rematching the instance answers with that record, its id and its origin.
        String rematched = call("processMatch", "<processMatch><rematch><entity>party</entity><id>" + id + "</id></rematch></processMatch>");
        assertTrue(rematched.contains("<record id=\"" + id + "\" origin=\"crm#party\""), rematched);

        // a master contact is authored through processMaster
        String authored = call("processMastermasters", "<processMastermasters><contact><change_type>I</change_type>"
                + "<attributes><name>Eve Stone</name><email>eve@example.org</email></attributes><relationships/></contact></processMastermasters>");
        assertTrue(authored.contains("recordChange=\"INSERT\""), authored);
        assertTrue(call("listcontactmasters", "<listcontactmasters/>").contains("<email>eve@example.org</email>"));

        // A delete sent as a delta is reported as an UPDATE of the record, while the purge below
        // reports a DELETE.
        String deleted = call("processDelta", "<processDelta><party><source_id>" + first(list, "source_id") + "</source_id><origin>crm#party</origin><change_type>D</change_type></party></processDelta>");
        assertTrue(deleted.contains("recordChange=\"UPDATE\""), deleted);
        String purged = call("processPurge", "<processPurge><party><source_id>" + first(list, "source_id") + "</source_id><origin>crm#party</origin></party></processPurge>");
        assertTrue(purged.contains("recordChange=\"DELETE\""), purged);
        // After the purge, reading by the old id returns no party element.
        assertFalse(call("getpartyInstanceById", "<getpartyInstanceById><id>" + id + "</id></getpartyInstanceById>").contains("<party>"));
    }

    @Test
    void reinsertedInstanceMetadataFollowsThePublishedSequence() throws Exception {
        String party = "<processDelta><party><source_id>X1</source_id><origin>crm#party</origin><change_type>%s</change_type>"
                + "<src_name>Una Dale</src_name><src_city>Kladno</src_city></party></processDelta>";
        // a record deleted and sent again keeps its deletion date
        for (String change : new String[] {"I", "X", "I"}) {
            // The three changes go in separate calls, in the order listed.
            call("processDelta", String.format(party, change));
        }
        String md = call("listpartyInstances", "<listpartyInstances><search><src_name>Una Dale</src_name></search></listpartyInstances>");
        // Both dates must be present, with deletionDate listed after lastSourceUpdateDate.
        assertTrue(md.indexOf("<deletionDate>") > md.indexOf("<lastSourceUpdateDate>") && md.contains("<lastSourceUpdateDate>"), md);
    }

    @Test
    void masterPurgeAlsoPurgesEveryMasterLeftWithoutInstances() throws Exception {
        String party = "<party><source_id>%s</source_id><origin>crm#party</origin><change_type>I</change_type>"
                + "<src_name>%s</src_name><src_city>Olomouc</src_city></party>";
        // The two parties are written in one call; the test expects each to get a master of its
        // own.
        call("processDelta", "<processDelta>" + String.format(party, "P1", "Ida Orr") + String.format(party, "P2", "Ivo Orr") + "</processDelta>");
        String first = first(call("listpartyInstances", "<listpartyInstances><search><src_name>Ida Orr</src_name></search></listpartyInstances>"), "master_id");
        String second = first(call("listpartyInstances", "<listpartyInstances><search><src_name>Ivo Orr</src_name></search></listpartyInstances>"), "master_id");

        // the instance of the first master, then the second master: both masters are left without instances
        String purged = call("processPurge", "<processPurge><party><source_id>P1</source_id><origin>crm#party</origin></party>"
                + "<party view=\"masters\"><id>" + second + "</id></party></processPurge>");
        for (String masterId : new String[] {first, second}) {
            // Both masters must be reported as deleted, the first one only because the purge left
            // it without instances.
            assertTrue(purged.contains("<record id=\"" + masterId + "\" recordChange=\"DELETE\"/>"), purged);
        }
    }

    @Test
    void modeModelStatisticsAndOverrides() throws Exception {
        // RO first and RW last, so the shared server is left writable for the other tests.
        for (String mode : new String[] {"RO", "RW"}) {
            assertEquals("OK", first(call("switchReadWriteMode", "<switchReadWriteMode><targetMode>" + mode + "</targetMode></switchReadWriteMode>"), "result"));
            // the switch runs in the background: SWITCHING_TO_RO, then RO
            for (int i = 0; i < 100 && !mode.equals(first(call("getReadWriteMode", "<getReadWriteMode/>"), "readWriteMode")); i++) {
                // Polls up to 100 times, 100 ms apart.
                Thread.sleep(100);
            }
            assertEquals(mode, first(call("getReadWriteMode", "<getReadWriteMode/>"), "readWriteMode"));
        }

        assertTrue(call("getModel", "<getModel/>").contains("<entity name=\"address\">"));
        String stats = call("getInstanceStatistics", "<getInstanceStatistics/>");
        // crm has three active instances and none inactive.
        assertTrue(stats.contains("<system active=\"3\" inactive=\"0\" name=\"crm\"/>"), stats);
        stats = call("getMasterStatistics", "<getMasterStatistics/>");
        assertTrue(stats.contains("name=\"party\""), stats);

        String masterId = first(call("listpartymasters", "<listpartymasters><search><name>ANN LEE</name></search></listpartymasters>"), "id");
        // The same record selector is used to set the override and to read it back.
        String record = "<viewName>masters</viewName><entityType>party</entityType><recordId>" + masterId + "</recordId>";
        call("setMasterOverrides", "<setMasterOverrides>" + record + "<overrides><override><attributeName>city</attributeName><value>Praha</value></override></overrides></setMasterOverrides>");
        // The override replaces the city value that the master read returns.
        assertEquals("Praha", first(call("getpartymastersById", "<getpartymastersById><id>" + masterId + "</id></getpartymastersById>"), "city"));
        // The selector limits the answer to the city attribute.
        String overrides = call("getMasterOverrides", "<getMasterOverrides>" + record + "<attributeSelector><attributeName>city</attributeName></attributeSelector></getMasterOverrides>");
        assertEquals("masters", first(overrides, "viewName"));
        assertEquals("Praha", first(overrides, "value"));
    }

    @Test
    void restartKeepsARecordInactiveThatTheRestartedRecordLeavesInactive() throws Exception {
        // An array, so that the lambda below can change the flag.
        boolean[] activated = {false};
        // The restarted record only needs to answer getMetadata with a fake metadata object.
        INmeBatchInstanceRecord restarted = fake(INmeBatchInstanceRecord.class, "getMetadata", fake(INmeInstanceRecordMetadata.class));
        // The stored record answers true to checkAndUpdateSourceTimestamp, and each setActive
        // argument is ORed into the flag.
        INmeBatchInstanceRecord stored = fake(INmeBatchInstanceRecord.class, "checkAndUpdateSourceTimestamp", true,
                "setActive", (Function<Object[], Object>) a -> activated[0] |= (Boolean) a[0]);
        // The provider gets an empty map, and the entity has no source columns.
        new WsRestartRecordProcessorProvider(new HashMap<>()).createRestartRecordProcessor(fake(INmeBatchTransaction.class),
                fake(INmeInstanceEntity.class, "getSourceColumns", Collections.emptyList())).updateRecord(restarted, stored);
        // setActive was never called with true, so the stored record stays inactive.
        assertFalse(activated[0]);
    }
}
