/*
 * Builds a fresh server for each test, with the authored master file rewritten before the engine
 * starts. It then loads the authored masters and crm's parties and checks how batch master
 * matching links the masters. Masters are read back sorted by id, which is the order they were
 * loaded in, so positions in the list stand for the file's rows.
 */
package com.garnolor.nme.internal.engine.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.garnolor.nme.core.exec.NmeTaskProcessStatus;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.trans.INmeMasterRecord;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;
import com.garnolor.nme.core.persistence.NmeSearchParameters;
import com.garnolor.nme.internal.engine.services.ServicesTestServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Batch master matching of the example's authored master parties (model.xml: masterMatching), behind
 * the licence check.
 */
class MasterMatchingTest {

    /**
     * Not static, so each test method gets its own folder and its own server, which is closed by
     * try-with-resources.
     */
    @TempDir
    Path home;

    /** Runs the loads one after the other, each finishing OK. */
    static void load(ServicesTestServer server, String... loads) throws Exception {
        // Stops at the first load that does not finish OK, naming it in the failure.
        for (String load : loads) {
            assertEquals(NmeTaskProcessStatus.FINISHED_OK, server.load(load).getStatus(), load);
        }
    }

    @Test
    void authoredMastersOfTheSameNameAndCityPointToTheFirst() throws Exception {
        // Replaces the master file with two identical EVE KIM rows and one BOB MARSH, all with
        // blank streets and change type I.
        try (ServicesTestServer server = new ServicesTestServer(home, h -> Files.write(h.resolve("data/master_party.csv"),
                "name,city,streets,change_type\nEVE KIM,LIBEREC,,I\nEVE KIM,LIBEREC,,I\nBOB MARSH,BRNO,,I\n".getBytes(StandardCharsets.UTF_8)))) {
            load(server, "initial_masters", "initial_crm");
            INmeDataModel model = server.getEngine().getDataModel();
            try (INmeOnlineTransaction tx = model.createTransaction()) {
                List<INmeMasterRecord> masters = tx.getMasterAccessor(model.getMasterModel().getMasterView("masters").getEntity("party"))
                        .findMasterRecords(new NmeSearchParameters(), 0, 100).stream()
                        .sorted(Comparator.comparingLong(INmeMasterRecord::getId)).collect(Collectors.toList());
                // in load order: the first EVE KIM is the master of the second, BOB MARSH is alone
                assertNull(masters.get(0).getValue("duplicate_id"));
                // The second EVE KIM's duplicate_id holds the first one's id.
                assertEquals(masters.get(0).getId(), masters.get(1).getValue("duplicate_id"));
                assertNull(masters.get(2).getValue("duplicate_id"));
                // crm's Bob Marsh is matched to the authored BOB MARSH
                assertEquals(masters.get(2).getId(), tx.getInstanceAccessor(model.getInstanceLayer().getEntity("party"))
                        .findFirst(new NmeSearchParameters(Collections.singletonMap("source_id", "C2"))).getValue("master_id"));
            }
        }
    }
}
