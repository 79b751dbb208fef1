package com.garnolor.nme.internal.engine.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garnolor.nme.core.exec.NmeTaskProcessStatus;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;
import com.garnolor.nme.core.persistence.NmeSearchParameters;
import com.garnolor.nme.internal.engine.services.ServicesTestServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Direct, locked (test support), authored-master, override and manual-match loads of the example,
 * behind the licence check, after the initial loads of crm and erp.
 */
class SpecialLoadsTest {

    @TempDir
    static Path home;

    @BeforeAll
    static void start() throws Exception {
        // A shared static field read by the BatchLoadsTest helpers; other test classes set it too.
        BatchLoadsTest.server = new ServicesTestServer(home);
        // authored masters can only be loaded into an empty master entity
        assertEquals(NmeTaskProcessStatus.FINISHED_OK, BatchLoadsTest.run("initial_masters"));
        // crm and erp run only after the authored masters, as the rule above requires.
        assertEquals(NmeTaskProcessStatus.FINISHED_OK, BatchLoadsTest.run("initial_crm"));
        assertEquals(NmeTaskProcessStatus.FINISHED_OK, BatchLoadsTest.run("initial_erp"));
    }

    @AfterAll
    static void stop() {
        BatchLoadsTest.server.close();
    }

    /** The id of the instance party of the source id. */
    static long instanceId(String sourceId) throws Exception {
        INmeDataModel model = BatchLoadsTest.server.getEngine().getDataModel();
        try (INmeOnlineTransaction tx = model.createTransaction()) {
            return tx.getInstanceAccessor(model.getInstanceLayer().getEntity("party"))
                    .findFirst(new NmeSearchParameters(Collections.singletonMap("source_id", sourceId))).getId();
        }
    }

    /** Writes a data file of a load plan into the server's work folder. */
    static void write(String file, String content) throws Exception {
        // Files.write replaces an existing file, so each call leaves only the given content for
        // the next load.
        Files.write(home.resolve("work").resolve(file), content.getBytes(StandardCharsets.UTF_8));
    }

    /** The id of the master party of the name. */
    static long masterId(String name) throws Exception {
        INmeDataModel model = BatchLoadsTest.server.getEngine().getDataModel();
        try (INmeOnlineTransaction tx = model.createTransaction()) {
            return tx.getMasterAccessor(model.getMasterModel().getMasterView("masters").getEntity("party"))
                    .findFirst(new NmeSearchParameters(Collections.singletonMap("name", name))).getId();
        }
    }

    @Test
    void specialLoadsChangeInstancesAndMasters() throws Exception {
        // authored master (loaded first), direct load and the same through the test-support lock wrapper
        assertEquals(NmeTaskProcessStatus.FINISHED_OK, BatchLoadsTest.run("direct_crm"));
        // direct_crm adds DAN POE and EVE KIM and leaves the three earlier masters unchanged.
        assertEquals(Arrays.asList("ANN LEE|PRAGUE|Main 1; Side 2", "BOB MARSH|BRNO|Hill 3", "CID ROE|OSTRAVA|null",
                "DAN POE|PLZEN|null", "EVE KIM|LIBEREC|null"), BatchLoadsTest.masterParties());
        // The lock taken before the load and the one freed after it are the same name, L1, so the
        // load leaves no lock held.
        Map<String, String> locks = new HashMap<>();
        locks.put("testSupport.beforeLoad.lock", "L1");
        locks.put("testSupport.afterLoad.free", "L1");
        assertEquals(NmeTaskProcessStatus.FINISHED_OK, BatchLoadsTest.run("locked_direct_crm", locks));

        // initial instance override: the current value is the override, the "o_" value the source's original
        write("instance_override.csv", "id,src_city,o_src_city,a_src_city\n" + instanceId("E1") + ",prague,Praha,true\n");
        assertEquals(NmeTaskProcessStatus.FINISHED_OK, BatchLoadsTest.run("instance_overrides"));
        // The flag true is read back as 1, and the o_ column keeps the source's Praha.
        assertEquals(Collections.singletonList(instanceId("E1") + ",Praha,1"),
                ExportAndRoutinesTest.query(BatchLoadsTest.server, "select id, o_src_city, a_src_city from nme_party_i_o"));

        // master override of the city
        write("master_override.csv", "id,city,o_city,a_city\n" + masterId("BOB MARSH") + ",OLOMOUC,BRNO,true\n");
        assertEquals(NmeTaskProcessStatus.FINISHED_OK, BatchLoadsTest.run("master_overrides"));
        // Index 1 is BOB MARSH, as in the list above. Only the city is overridden; the streets
        // stay Hill 3.
        assertEquals("BOB MARSH|OLOMOUC|Hill 3", BatchLoadsTest.masterParties().get(1));

        // manual split: erp's Ann Lee leaves the master it shares with crm's
        write("manual_match.csv", "operation,id\nSPLIT," + instanceId("E1") + "\n");
        assertEquals(NmeTaskProcessStatus.FINISHED_OK, BatchLoadsTest.run("manual_match"));
        // After the split there are two ANN LEE masters, and the second has no streets.
        assertEquals(Arrays.asList("ANN LEE|PRAGUE|Main 1; Side 2", "ANN LEE|PRAGUE|null"), BatchLoadsTest.masterParties().subList(0, 2));
    }
}
