/*
 * Tests MdcRemoteRead against an in-process DataConnectServer. For each test, read seeds five
 * INSTANCE party rows and exposes the given URL resource under the name "dc" through a
 * ContributedSupportRegistry. It then runs a plan whose remote read filters on city, sorts by name
 * descending and keeps 2 rows, and returns the rows as "id:name:city" strings. The tests check the
 * Basic credentials and the signed bearer token sent on the call. The last test runs a full load
 * of an example setup through ServicesTestServer instead.
 */
package com.garnolor.nme.dqc.steps.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.dqc.commons.auth.IInternalJwtAuthConfig;
import com.garnolor.dqc.commons.url.IUrlResource;
import com.garnolor.dqc.commons.url.UrlResource;
import com.garnolor.dqc.model.environment.contribution.IContributedSupportRegistry;
import com.garnolor.dqc.model.environment.contribution.UrlResourceSupport;
import com.garnolor.dqc.tasks.common.online.StepDataRecord;
import com.garnolor.nme.core.exec.NmeTaskProcessStatus;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;
import com.garnolor.nme.core.persistence.NmeSearchParameters;
import com.garnolor.nme.data.EntityType;
import com.garnolor.nme.dqc.PlanTestSupport;
import com.garnolor.nme.internal.engine.services.ServicesTestServer;
import com.garnolor.nme.internal.dqc.PlanExecutor;
import com.garnolor.server.ContributedSupportRegistry;
import com.garnolor.server.dataconnect.DataConnectServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

class MdcRemoteReadTest {

    @TempDir
    File dir;

    /**
     * JUnit creates a new test instance for each test method, so each test gets its own server,
     * which stop shuts down afterwards.
     */
    private final DataConnectServer server = new DataConnectServer();

    @AfterEach
    void stop() {
        server.stop();
    }

    /**
     * A LinkedHashMap keeps the columns in id, name, city order.
     */
    private static Map<String, Object> row(long id, String name, String city) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("name", name);
        m.put("city", city);
        return m;
    }

    private List<String> read(IUrlResource url) throws Exception {
        // Ann, Cid and Eve are in "Prague" and Dan is in lower-case "prague". The expected result
        // 5:Eve, 4:Dan shows that the EQ 'Prague' condition also matched Dan. Name DESC orders the
        // matches Eve, Dan, Cid, Ann, and limit 2 keeps the first two.
        server.addRows(EntityType.INSTANCE, null, "party", Arrays.asList(row(1, "Ann", "Prague"), row(2, "Bob", "Brno"),
                row(3, "Cid", "Prague"), row(4, "Dan", "prague"), row(5, "Eve", "Prague")));
        UrlResourceSupport urls = new UrlResourceSupport() {
            @Override
            public IUrlResource getUrlByName(String name) {
                // Only the name "dc", used by the step's url attribute, resolves; any other name
                // gives null.
                return "dc".equals(name) ? url : null;
            }
        };
        ContributedSupportRegistry registry = new ContributedSupportRegistry();
        registry.addSupport(urls);
        PlanTestSupport.Context ctx = new PlanTestSupport.Context(dir);
        // The registry is registered on the plan context so the step can look up the "dc" URL
        // through it.
        ctx.registerComponentService(IContributedSupportRegistry.class, registry);
        PlanTestSupport.write(dir, "remote.xml", "<plan>"
                + "<step id='read' class='" + MdcRemoteRead.class.getName() + "' url='dc' entityType='INSTANCE' entityName='party' limit='2'>"
                + "<columns><c name='id' type='LONG'/><c name='name'/><c name='city'/></columns>"
                + "<conditionColumns><c name='city' operator='EQ'><expression>'Prague'</expression></c></conditionColumns>"
                + "<sortColumns><c name='name' type='DESC'/></sortColumns></step>"
                + "<step id='out' kind='output' from='read'/></plan>");
        PlanExecutor exec = new PlanExecutor("remote.xml", ctx, 1);
        exec.run();
        List<String> got = new ArrayList<>();
        StepDataRecord sdr;
        // Reads the output step until null, formatting each row as id:name:city for an
        // order-sensitive comparison.
        while ((sdr = exec.getOutputs().get("out").getDataRecord()) != null) {
            got.add(sdr.getValue("id") + ":" + sdr.getValue("name") + ":" + sdr.getValue("city"));
        }
        exec.dispose();
        return got;
    }

    @Test
    void readsThroughTheDataConnectServerWithConditionSortAndLimit() throws Exception {
        // The credentials requirement is set before start.
        server.requireBasic("reader", "secret");
        String target = server.start();
        // The URL resource carries the same user and password the server requires, so the read
        // gets through.
        assertEquals(Arrays.asList("5:Eve:Prague", "4:Dan:prague"), read(new UrlResource(target, "reader", "secret")));
        // The server records the Authorization header of the last call, which shows that Basic
        // credentials were sent.
        assertTrue(server.getLastAuthorization().startsWith("Basic "));
    }

    @Test
    void putsASignedTokenOnTheCallForInternalJwt() throws Exception {
        String target = server.start();
        // The fake auth config supplies a JSON Web Key, a token expiration of 60, a user id, a
        // username and one role.
        IInternalJwtAuthConfig jwt = PlanTestSupport.fake(IInternalJwtAuthConfig.class,
                "getJsonWebKey", "{\"kty\":\"oct\",\"k\":\"c2VjcmV0LXNlY3JldC1zZWNyZXQtc2VjcmV0LTMyYg\"}",
                "getTokenExpiration", 60L, "getUserId", "u1", "getUsername", "reader", "getRoles", Arrays.asList("admin"));
        IUrlResource url = PlanTestSupport.fake(IUrlResource.class, "getUrl", target, "getAuthConfig", jwt);
        // The limit of 2 still caps the result when the call is authorized by token.
        assertEquals(2, read(url).size());
        // After "Bearer " the token must have three dot-separated parts: header, payload and
        // signature.
        String[] token = server.getLastAuthorization().substring("Bearer ".length()).split("\\.");
        assertEquals(3, token.length);
        // The base64url-decoded payload must carry the configured username as its "name" claim.
        assertTrue(new String(Base64.getUrlDecoder().decode(token[1]), StandardCharsets.UTF_8).contains("\"name\":\"reader\""));
    }

    @Test
    void examplesFullLoadReadsErpPartiesFromTheDataConnectServerOfServerXml() throws Exception {
        // The example server uses the test directory as its home and is closed by
        // try-with-resources.
        try (ServicesTestServer example = new ServicesTestServer(dir.toPath())) {
            assertEquals(NmeTaskProcessStatus.FINISHED_OK, example.load("full_erp_remote").getStatus());
            INmeDataModel model = example.getEngine().getDataModel();
            // The transaction is opened in try-with-resources so it closes even when the assertion
            // fails.
            try (INmeOnlineTransaction tx = model.createTransaction()) {
                // the closed E2 of data/dataconnect_party.csv is left out by the plan's condition
                assertEquals(Arrays.asList("E1:ann lee:prague", "E4:Fay Dole:Brno"), tx.getInstanceAccessor(model.getInstanceLayer().getEntity("party"))
                        .findInstanceRecords(new NmeSearchParameters(), 0, 10).stream()
                        .map(r -> r.getValue("source_id") + ":" + r.getValue("src_name") + ":" + r.getValue("src_city")).sorted().collect(Collectors.toList()));
            }
        }
    }
}
