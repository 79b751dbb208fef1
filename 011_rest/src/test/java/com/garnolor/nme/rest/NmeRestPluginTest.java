/*
 * Exercises the REST API end to end. One server is started for the whole class in a temporary
 * home, and its security configuration is rewritten first. Every HTTP test sends real requests
 * through the two call helpers, which check the status and parse the JSON answer. All tests share
 * that server and its data, so records created by one test stay visible to the others. Each test
 * that creates records uses its own source ids and cities, which keeps its queries apart. The last
 * test uses no HTTP and drives the restart record processor directly with fakes.
 */
package com.garnolor.nme.rest;

import static com.garnolor.nme.dqc.PlanTestSupport.fake;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.dqc.web.IHttpDispatcher;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeInstanceRecordMetadata;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.internal.engine.services.ServicesTestServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The REST API of the example engine (NmeRestPlugin at /nme-rest on the listener "main"), called
 * over HTTP as user admin, behind the licence check (see ServicesTestServer).
 */
class NmeRestPluginTest {

    /**
     * JUnit creates a static TempDir once for the class, so every test shares the same server
     * home.
     */
    @TempDir
    static Path home;
    /**
     * Started in start and closed in stop, so it lives across all tests and their data
     * accumulates.
     */
    private static ServicesTestServer server;
    /**
     * Set in start from the actual listener port; every path passed to call is appended to it.
     */
    private static String base;
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * The lambda rewrites nme/security.xml under the given home by plain string replacement. It
     * takes effect only when the file holds those exact fragments; otherwise the same text is
     * written back and the prague user's column checks would see something else.
     */
    @BeforeAll
    static void start() throws Exception {
        // pragueReader may also read the source_id of the parties and the party and street of the addresses
        server = new ServicesTestServer(home, h -> Files.write(h.resolve("nme/security.xml"),
                new String(Files.readAllBytes(h.resolve("nme/security.xml")), StandardCharsets.UTF_8)
                        .replace("<column>src_name</column><column>cio_name</column>", "<column>source_id</column><column>src_name</column><column>cio_name</column>")
                        .replace("<entity name=\"party\" layer=\"instance\">", "<entity name=\"address\" layer=\"instance\"><columns><column>src_party_id</column>"
                                + "<column>src_street</column></columns></entity><entity name=\"party\" layer=\"instance\">")
                        .getBytes(StandardCharsets.UTF_8)));
        // The port is read from the dispatcher's "main" listener instead of being fixed, so the
        // test follows whatever port the server bound.
        int port = server.getServerConfig().getServiceRegistry().findService(IHttpDispatcher.class).getListener("main").getPort();
        base = "http://127.0.0.1:" + port + "/nme-rest";
    }

    @AfterAll
    static void stop() {
        // Closing the shared server is the only cleanup; the temporary home is left to JUnit.
        server.close();
    }

    /** Calls the API as admin; expects the status and gives the JSON answer (null when empty). */
    private static JsonNode call(String method, String path, String body, int status) throws Exception {
        return call("admin", method, path, body, status);
    }

    /** Calls the API as the user, whose password is the user name. */
    private static JsonNode call(String user, String method, String path, String body, int status) throws Exception {
        // The Basic credentials are user:user, so "admin" sends "admin:admin" encoded in Base64.
        // Single quotes in the body become double quotes, which lets tests write JSON inline but
        // means no value may contain an apostrophe. A null body sends no body at all.
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)))
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body.replace('\'', '"')));
        HttpResponse<String> r = HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
        // The response body is the assertion message, so a wrong status shows the server's answer.
        assertEquals(status, r.statusCode(), r.body());
        // Answers with no body, such as 204, yield null rather than a parse error.
        return r.body().isEmpty() ? null : JSON.readTree(r.body());
    }

    /**
     * Creates a party through PUT with origin and source_id in the body and expects 201. It
     * returns the new id from /records/id. Arguments are pasted into the JSON unescaped, so they
     * must not contain quotes.
     */
    private static long upsertParty(String origin, String sourceId, String name, String city) throws Exception {
        JsonNode r = call("PUT", "/instance/party", "{'origin':'" + origin + "','source_id':'" + sourceId
                + "','attributes':{'src_name':'" + name + "','src_city':'" + city + "'}}", 201);
        return r.at("/records/id").asLong();
    }

    @Test
    void engineInformation() throws Exception {
        // The empty path answers 302. The default HttpClient does not follow redirects, so the
        // status is seen as is.
        call("GET", "", null, 302);
        JsonNode intro = call("GET", "/", null, 200);
        assertEquals("RW", intro.get("rwmode").asText());
        assertEquals(base + "/tasks", intro.at("/uris/tasks").asText());
        assertEquals(2, call("GET", "/parameters", null, 200).at("/runtime/nme.taskExecutor.parallel").asInt());
        assertTrue(call("GET", "/operation-plan", null, 200).findValuesAsText("name").contains("Merge(masters.party)"));

        // Creating a party gives the task list at least one entry. The list of all tasks must then
        // equal the finished list, so the PUT's task has to be complete by the time the response
        // arrives.
        upsertParty("crm#party", "T1", "Tia Task", "Tabor");
        JsonNode tasks = call("GET", "/tasks", null, 200).get("tasks");
        JsonNode finished = call("GET", "/tasks/finished", null, 200).get("tasks");
        assertEquals(tasks, finished);
        assertEquals(0, call("GET", "/tasks/active", null, 200).get("tasks").size());
        // Takes the id of the first listed task, which is expected to be the REST PUT just made.
        JsonNode task = call("GET", "/tasks/task/" + tasks.get(0).get("id").asLong(), null, 200);
        assertEquals("REST instance (PUT)", task.get("name").asText());
        assertEquals("OK", task.get("result").asText());
        call("GET", "/tasks/task/9999", null, 404);

        call("GET", "/event-handlers", null, 200);
        call("GET", "/event-handlers/finished", null, 200);
        // Counts are checked with >= because other tests add parties to the same server in no
        // fixed order.
        assertTrue(call("GET", "/statistics/instance", null, 200).at("/statistics/party/details/crm/active").asInt() >= 1);
        assertTrue(call("GET", "/statistics/master", null, 200).at("/statistics/masters.party/active").asInt() >= 1);
        // Exactly two source systems are expected; the tests use the origins crm#party and
        // erp#party.
        assertEquals(2, call("GET", "/source-systems", null, 200).get("sources").size());
        assertEquals("crm#party", call("GET", "/source-systems/crm", null, 200).at("/origins/0/name").asText());
        call("GET", "/source-systems/nowhere", null, 404);
        assertTrue(call("GET", "/interfaces/services", null, 200).get("services").size() > 0);
        assertEquals("initial_crm", call("GET", "/interfaces/batch/loads", null, 200).at("/operations/0/name").asText());
        assertEquals("export_party", call("GET", "/interfaces/batch/exports", null, 200).at("/exports/0/name").asText());
        call("GET", "/interfaces/streaming/consumers", null, 200);
    }

    @Test
    void operationPlanListsTheEntitiesEachActionWrites() throws Exception {
        List<String> flows = new ArrayList<>();
        // Builds one "read->written" string per operation from its first read and first written
        // entity only.
        for (JsonNode operation : call("GET", "/operation-plan", null, 200).get("plan")) {
            flows.add(operation.at("/read/0/name").asText() + "->" + operation.at("/written/0/name").asText());
        }
        // the streets of the addresses are copied to their party
        assertTrue(flows.contains("address->party"), flows.toString());
    }

    @Test
    void instanceRecords() throws Exception {
        // Creates records in two ways: PUT with the origin in the body, and POST with origin and
        // source id in the path. '#' is sent as %23 because a raw '#' would start the URI
        // fragment.
        long c1 = upsertParty("crm#party", "I1", "Ivy Ink", "Jihlava");
        JsonNode created = call("POST", "/instance/party/crm%23party/I2", "{'attributes':{'src_name':'Ian Ink','src_city':'Jihlava'}}", 201);
        long c2 = created.at("/records/id").asLong();
        // Updating by id and updating by origin and source id both answer 200 with recordChange
        // UPDATE.
        assertEquals("UPDATE", call("PUT", "/instance/party/" + c1, "{'attributes':{'src_name':'Ivy Ink','src_city':'Kladno'}}", 200).at("/records/recordChange").asText());
        assertEquals("UPDATE", call("PUT", "/instance/party/crm%23party/I2", "{'attributes':{'src_name':'Ian Ink','src_city':'Kladno'}}", 200).at("/records/recordChange").asText());

        // Both parties are now in Kladno. Sorted by src_name they are Ian Ink then Ivy Ink, so
        // offset=1 with count=1 returns only Ivy Ink, and columns limits the attributes to
        // src_name.
        JsonNode list = call("GET", "/instance/party?src_city=Kladno&sort=src_name&count=1&offset=1&columns=src_name", null, 200).get("records");
        assertEquals(1, list.size());
        assertEquals("Ivy Ink", list.at("/0/attributes/src_name").asText());
        // cio_city comes back as the upper-cased src_city, Kladno giving KLADNO.
        assertEquals("KLADNO", call("GET", "/instance/party/" + c1, null, 200).at("/attributes/cio_city").asText());
        assertEquals(c2, call("GET", "/instance/party/crm%23party/I2", null, 200).at("/metadata/id").asLong());
        assertEquals(2, call("POST", "/instance/party/search", "{'src_city':'Kladno'}", 200).get("records").size());
        JsonNode metadata = call("GET", "/instance/party/metadata", null, 200);
        // Index 1 of the metadata columns is expected to be source_id.
        assertEquals("source_id", metadata.at("/columns/1/name").asText());
        assertEquals(base + "/instance/party/{id}", metadata.get("recordByIdUri").asText());

        // After the delete, the test expects the record to be returned by id with 200.
        call("DELETE", "/instance/party/" + c2, null, 200);
        call("GET", "/instance/party/" + c2, null, 200);
    }

    @Test
    void relatedRecordsShowOnlyTheColumnsTheCallerMayRead() throws Exception {
        upsertParty("crm#party", "R1", "Rita Rel", "Prague");
        // The address points to party R1 through src_party_id, so preload=addresses on the party
        // returns it as a related record.
        call("PUT", "/instance/address", "{'origin':'crm#address','source_id':'RA1','attributes':{'src_party_id':'R1','src_street':'Rel Street'}}", 201);
        JsonNode address = call("prague", "GET", "/instance/party?src_name=Rita%20Rel&preload=addresses", null, 200).at("/records/0/relationships/addresses/0");
        // The whole attributes object is compared as text. Any column beyond the two that start
        // granted for address would make this fail.
        assertEquals("{\"src_party_id\":\"R1\",\"src_street\":\"Rel Street\"}", address.get("attributes").toString());
    }

    @Test
    void instanceOverrides() throws Exception {
        long id = upsertParty("erp#party", "O1", "Olga Over", "Opava");
        // Setting an override answers 204 with no body, so call returns null here.
        call("PUT", "/instance/party/" + id + "/override/src_name", "{'overrides':[{'attributeName':'src_name','value':'Olga Overridden'}]}", 204);
        assertEquals("src_name", call("GET", "/instance/party/" + id + "/override", null, 200).at("/overrides/0/attributeName").asText());
        // cio_name follows the override, upper-cased, instead of the source value "Olga Over".
        assertEquals("OLGA OVERRIDDEN", call("GET", "/instance/party/" + id, null, 200).at("/attributes/cio_name").asText());
        call("DELETE", "/instance/party/" + id + "/override/src_name", null, 204);
        assertEquals(0, call("GET", "/instance/party/" + id + "/override", null, 200).get("overrides").size());
    }

    @Test
    void masterRecords() throws Exception {
        // Two parties from crm and erp that differ only in case are expected to merge into a
        // single master in city MOST.
        upsertParty("crm#party", "M1", "Max Moe", "Most");
        upsertParty("erp#party", "M2", "max moe", "most");
        JsonNode masters = call("GET", "/master/masters/party?city=MOST", null, 200).get("records");
        assertEquals(1, masters.size());
        long id = masters.at("/0/metadata/id").asLong();
        assertEquals("MAX MOE", call("GET", "/master/masters/party/" + id, null, 200).at("/attributes/name").asText());
        // The master is also reachable through the key of its erp instance record.
        assertEquals(id, call("GET", "/master/masters/party/erp%23party/M2", null, 200).at("/metadata/id").asLong());
        assertEquals(id, call("POST", "/master/masters/party/search", "{'name':'MAX MOE'}", 200).at("/records/0/metadata/id").asLong());
        assertEquals("name", call("GET", "/master/masters/party/metadata", null, 200).at("/columns/1/name").asText());
        // Identify receives a source system and raw instance attributes, and its answer must name
        // the same master id.
        JsonNode identified = call("POST", "/master/masters/party/identify", "{'sourceSystem':'crm','record':{'attributes':{'src_name':'Max Moe','src_city':'Most'}}}", 200);
        assertEquals(id, identified.at("/record/metadata/id").asLong());
    }

    @Test
    void masterManualRecords() throws Exception {
        // Creating a manual master answers 200, not 201, and reports INSERT.
        JsonNode inserted = call("POST", "/master/masters/contact", "{'attributes':{'name':'Manual Man','email':'man@example.org'}}", 200);
        long id = inserted.at("/records/id").asLong();
        assertEquals("INSERT", inserted.at("/records/recordChange").asText());
        assertEquals("man@example.org", call("GET", "/master/masters/contact/" + id, null, 200).at("/attributes/email").asText());
        call("PUT", "/master/masters/contact/" + id, "{'attributes':{'email':'mm@example.org'}}", 200);
        assertEquals("mm@example.org", call("GET", "/master/masters/contact/" + id, null, 200).at("/attributes/email").asText());
        call("DELETE", "/master/masters/contact/" + id, null, 200);
        // Once deleted, reading, updating and deleting that id all answer 404.
        call("GET", "/master/masters/contact/" + id, null, 404);
        call("PUT", "/master/masters/contact/" + id, "{'attributes':{'email':'mm@example.org'}}", 404);
        call("DELETE", "/master/masters/contact/" + id, null, 404);
        // The test expects 404 for an insert that carries only a phone attribute.
        call("POST", "/master/masters/contact", "{'attributes':{'phone':'1'}}", 404);
    }

    @Test
    void masterOverrides() throws Exception {
        upsertParty("crm#party", "V1", "Vera Vale", "Vsetin");
        // The first master in VSETIN is the one built from V1, since no other test uses that city.
        long id = call("GET", "/master/masters/party?city=VSETIN", null, 200).at("/records/0/metadata/id").asLong();
        call("PUT", "/master/masters/party/" + id + "/override/name", "{'overrides':[{'attributeName':'name','value':'VERA'}]}", 204);
        assertEquals("name", call("GET", "/master/masters/party/" + id + "/override/name", null, 200).at("/overrides/0/attributeName").asText());
        assertEquals("VERA", call("GET", "/master/masters/party/" + id, null, 200).at("/attributes/name").asText());
        // Override removal lists the attribute names in the body. name then reverts to VERA VALE,
        // the upper-cased source name.
        call("DELETE", "/master/masters/party/" + id + "/override", "{'attributes':['name']}", 204);
        assertEquals("VERA VALE", call("GET", "/master/masters/party/" + id, null, 200).at("/attributes/name").asText());
    }

    @Test
    void history() throws Exception {
        long id = upsertParty("crm#party", "H1", "Hana Hist", "Hodonin");
        long master = call("GET", "/master/masters/party?city=HODONIN", null, 200).at("/records/0/metadata/id").asLong();
        // Changing the city from Hodonin to Hranice leaves the old value in history.
        call("PUT", "/instance/party/" + id, "{'attributes':{'src_name':'Hana Hist','src_city':'Hranice'}}", 200);
        assertEquals(base + "/instance/party/history/metadata", call("GET", "/history", null, 200).at("/entities/0/uri").asText());
        assertEquals("src_city", call("GET", "/instance/party/history/metadata", null, 200).at("/columns/2/name").asText());
        // The first history entry still holds the city as created, Hodonin.
        assertEquals("Hodonin", call("GET", "/instance/party/" + id + "/history", null, 200).at("/0/attributes/src_city").asText());
        assertEquals(id, call("GET", "/instance/party/crm%23party/H1/history", null, 200).at("/0/metadata/id").asLong());
        assertEquals("name", call("GET", "/master/masters/party/history/metadata", null, 200).at("/columns/0/name").asText());
        assertEquals("HODONIN", call("GET", "/master/masters/party/" + master + "/history", null, 200).at("/0/attributes/city").asText());
        // A point in time before the record existed yields an empty history array.
        assertEquals(0, call("GET", "/master/masters/party/" + master + "/history?at=2000-01-01T00:00:00Z", null, 200).size());
        // An at value that is not a timestamp is rejected with 400.
        call("GET", "/instance/party/" + id + "/history?at=yesterday", null, 400);
    }

    @Test
    void badRequests() throws Exception {
        // The error message repeats the method and the full path including /nme-rest.
        assertEquals("GET /nme-rest/nothing is not valid request", call("GET", "/nothing", null, 400).get("message").asText());
        call("GET", "/instance/party?count=many", null, 400);
        // count is rejected both when it is not a number and when it is zero.
        call("GET", "/instance/party?count=0", null, 400);
        call("GET", "/instance/party?sort=nothing", null, 400);
        // An unknown entity answers 404, while an unknown path answers 400.
        call("GET", "/instance/nothing", null, 404);
    }

    @Test
    void restartKeepsARecordInactiveThatTheRestartedRecordLeavesInactive() throws Exception {
        // A one-element array lets the lambda below change the flag.
        boolean[] activated = {false};
        INmeBatchInstanceRecord restarted = fake(INmeBatchInstanceRecord.class, "getMetadata", fake(INmeInstanceRecordMetadata.class));
        // The stored record reports the source timestamp check as passed. Its setActive handler
        // ORs each passed Boolean into the flag, so any single call with true leaves it true.
        INmeBatchInstanceRecord stored = fake(INmeBatchInstanceRecord.class, "checkAndUpdateSourceTimestamp", true,
                "setActive", (Function<Object[], Object>) a -> activated[0] |= (Boolean) a[0]);
        // The entity has no source columns, and the transaction is an unstubbed fake; updateRecord
        // is then run with the restarted and stored records.
        new NmeRestRestartRecordProcessorProvider().createRestartRecordProcessor(fake(INmeBatchTransaction.class),
                fake(INmeInstanceEntity.class, "getSourceColumns", Collections.emptyList())).updateRecord(restarted, stored);
        // The stored record must never have been set active by the update.
        assertFalse(activated[0]);
    }
}
