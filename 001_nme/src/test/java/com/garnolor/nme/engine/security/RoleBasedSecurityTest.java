/*
 * Starts the example's server once for all tests and calls its SOAP services over HTTP as
 * different users of server.xml, checking what security.xml grants each of them. The tests cover
 * which users may call which services, and which parties and columns a restricted user sees,
 * whether through a service or through a secured transaction. They also check that a read
 * permission naming an unknown system or view gives no access, and which events reach the audit
 * log. start runs initial_crm as the operator and waits for its task, so the read tests find crm's
 * parties. The server, its data and its audit log are shared, so a record written by one test is
 * visible to the others.
 */
package com.garnolor.nme.engine.security;

import static com.garnolor.nme.internal.engine.services.ServicesTestServer.soap;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.dqc.commons.security.UserRegistry;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.trans.INmeInstanceRecord;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;
import com.garnolor.nme.core.persistence.NmeSearchParameters;
import com.garnolor.nme.core.security.INmeSecurityReadRestrictions;
import com.garnolor.nme.engine.security.auth.permissions.ReadInstanceLayer;
import com.garnolor.nme.engine.security.auth.permissions.ReadMasterLayer;
import com.garnolor.nme.internal.engine.services.ServicesTestServer;
import com.garnolor.nme.rest.NmeRestRequestInfo;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The example's security.xml: role-based authorization of the users of server.xml calling services
 * over HTTP, and the audit lines its writers and filters write.
 */
class RoleBasedSecurityTest {

    /**
     * The directory is static because the server is created in the static BeforeAll method.
     */
    @TempDir
    static Path home;
    static ServicesTestServer server;

    @BeforeAll
    static void start() throws Exception {
        server = new ServicesTestServer(home);
        // The operator is the user allowed to start batch operations.
        HttpResponse<String> r = call("operator", "invokeLoadOperation", "<invokeLoadOperation><name>initial_crm</name></invokeLoadOperation>");
        assertEquals(200, r.statusCode(), r.body());
        // (?s) lets the dot match newlines, so the whole body shrinks to the task id; with no
        // match replaceAll returns the body unchanged and parseLong throws. waitFor blocks until
        // the load's task ends.
        server.getEngine().getTaskExecutor().getTaskById(Long.parseLong(r.body().replaceAll("(?s).*<taskId>(\\d+)</taskId>.*", "$1"))).waitFor();
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    static HttpResponse<String> call(String user, String service, String request) throws Exception {
        // The service name is both the last segment of the path and the third argument of send,
        // and soap() wraps the request body.
        return server.send("/nme/soap/" + service, user, service, soap(request));
    }

    static String audit() throws Exception {
        // The whole file is read on each call, and it holds the lines of all calls made so far.
        return new String(Files.readAllBytes(home.resolve("work/audit/audit.log")), StandardCharsets.UTF_8);
    }

    @Test
    void rolesGrantBatchServicesReadAndWrite() throws Exception {
        // the operator may run batch operations (start), but not read
        HttpResponse<String> r = call("operator", "listpartyInstances", "<listpartyInstances/>");
        // The refusal names both the action and the user.
        assertEquals(401, r.statusCode());
        assertTrue(r.body().contains("Unauthorized attempt to CALL_SERVICE by operator"), r.body());
        // the reader may not run batch operations
        r = call("reader", "invokeLoadOperation", "<invokeLoadOperation><name>initial_crm</name></invokeLoadOperation>");
        assertEquals(401, r.statusCode());

        // Brno is a city value of the parties loaded in start().
        assertTrue(call("reader", "listpartyInstances", "<listpartyInstances/>").body().contains("<src_city>Brno</src_city>"));
        // the crm writer may write crm's parties only
        String party = "<processDelta><party><source_id>W1</source_id><origin>%s#party</origin><change_type>I</change_type><src_name>Jan</src_name></party></processDelta>";
        // %s fills the origin, e.g. "crm#party" for the allowed write and "erp#party" for the
        // refused one.
        assertEquals(200, call("crmwriter", "processDelta", String.format(party, "crm")).statusCode());
        // the write is refused inside the service's task, which reports it as a server fault
        r = call("crmwriter", "processDelta", String.format(party, "erp"));
        assertEquals(500, r.statusCode(), r.body());
        // The SOAP fault's code carries the class name of the security exception.
        assertTrue(r.body().contains("<e:code>com.garnolor.nme.core.security.NmeSecurityException</e:code>"), r.body());
        assertTrue(r.body().contains("Unauthorized attempt to WRITE_RECORD by crmwriter"), r.body());
    }

    @Test
    void recordConditionsHideRowsAndColumns() throws Exception {
        String list = call("prague", "listpartyInstances", "<listpartyInstances/>").body();
        // The user named prague sees the Prague party.
        assertTrue(list.contains("<cio_name>ANN LEE</cio_name>"), list);
        // parties of other cities are left out, and so are the columns the role does not name
        assertFalse(list.contains("BOB MARSH"), list);
        // The column is left out entirely, not sent empty.
        assertFalse(list.contains("<cio_city>"), list);
    }

    @Test
    void foundRecordsAlsoHideTheColumnsTheRoleDoesNotName() throws Exception {
        INmeDataModel model = server.getEngine().getDataModel();
        // The identity comes from the user registry, as it would for an HTTP caller.
        IIdentity prague = server.getServerConfig().getServiceRegistry().findService(UserRegistry.class).getIdentity("prague");
        // secureTransaction wraps a plain transaction with prague's identity, so the role's
        // restrictions also apply to direct engine calls.
        try (INmeOnlineTransaction trans = server.getEngine().getSecurity().secureTransaction(model.createTransaction(), new NmeRestRequestInfo(prague))) {
            // find is called with no search parameters and null for its two other arguments.
            INmeDisposableIterable<INmeInstanceRecord> found = trans.getInstanceAccessor(model.getInstanceLayer().getEntity("party")).find(NmeSearchParameters.NO_PARAMS, null, null);
            INmeInstanceRecord party = found.iterator().next();
            // The iterable is disposed before the record is examined; the record's values are
            // still read afterwards.
            found.dispose();
            assertEquals("ANN LEE", party.getValue("cio_name"));
            // eng_origin is not among the columns the role names, so its value is null.
            assertNull(party.getValue("eng_origin"));
        }
    }

    @Test
    void instanceLayerReadOfUnknownSystemsOnlyGrantsNothing() throws Exception {
        INmeDataModel model = server.getEngine().getDataModel();
        ReadInstanceLayer permission = new ReadInstanceLayer();
        // A source system name that the model does not contain.
        permission.setSourceSystems(new String[] {"sap"});
        // validate resolves the names against the model; the two middle arguments are passed as
        // null.
        permission.validate(model, null, null, server.getServerConfig().getServiceRegistry().findService(INmeConfigContext.class));
        // assertSame requires the shared NO_ACCESS constant itself, not an equal object.
        assertSame(INmeSecurityReadRestrictions.NO_ACCESS, permission.getReadEntityRestrictions(model.getInstanceLayer().getEntity("party")));
    }

    @Test
    void masterLayerReadOfUnknownViewsOnlyGrantsNothing() throws Exception {
        INmeDataModel model = server.getEngine().getDataModel();
        ReadMasterLayer permission = new ReadMasterLayer();
        // A view name that the model does not contain, unlike "masters" used below.
        permission.setMasterViews(new String[] {"mastres"});
        permission.validate(model, null, null, server.getServerConfig().getServiceRegistry().findService(INmeConfigContext.class));
        assertSame(INmeSecurityReadRestrictions.NO_ACCESS, permission.getReadEntityRestrictions(model.getMasterModel().getMasterView("masters").getEntity("party")));
    }

    @Test
    void deniedCallsAndServiceCallsAreAudited() throws Exception {
        assertEquals(401, call("guest", "getModel", "<getModel/>").statusCode());
        // without credentials the listener itself refuses
        assertEquals(401, server.send("/nme/soap/getModel", null, "getModel", soap("<getModel/>")).statusCode());
        assertEquals(200, call("admin", "getModel", "<getModel/>").statusCode());

        String audit = audit();
        // Audit lines are JSON objects with USER and TYPE keys; guest's refused call is logged as
        // UNAUTHORIZED.
        assertTrue(audit.contains("\"USER\":\"guest\",\"TYPE\":\"UNAUTHORIZED\""), audit);
        assertTrue(audit.contains("\"USER\":\"admin\",\"TYPE\":\"CALL_SERVICE\",\"ATTRIBUTES\":{\"GROUP\":\"Special services\",\"NAME\":\"getModel\"}"), audit);
        // The RUN_BATCH line comes from the operator's load in start().
        assertTrue(audit.contains("\"TYPE\":\"RUN_BATCH\""), audit);
        // reads are not among the audited events
        assertFalse(audit.contains("\"TYPE\":\"READ_"), audit);
    }
}
