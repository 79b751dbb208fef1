package com.garnolor.nme.internal.engine.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garnolor.dqc.commons.security.BaseIdentity;
import com.garnolor.nme.core.exec.INmeTaskHandle;
import com.garnolor.nme.core.exec.NmeTaskProcessStatus;
import com.garnolor.nme.core.exec.NmeTaskSource;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.trans.INmeMasterRecord;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;
import com.garnolor.nme.core.persistence.NmeSearchParameters;
import com.garnolor.nme.internal.engine.services.ServicesTestServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The batch loads of the example, run through the engine's batch interface behind the licence
 * check: records land in the instance layer and are consolidated into master parties.
 */
class BatchLoadsTest {

    @TempDir
    static Path home;

    static ServicesTestServer server;

    @BeforeAll
    static void start() throws Exception {
        server = new ServicesTestServer(home);
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    static NmeTaskProcessStatus run(String load) throws Exception {
        INmeTaskHandle h = server.getEngine().getBatchInterface().getLoadOperationByName(load)
                .invoke(Collections.emptyMap(), new NmeTaskSource(NmeTaskSource.COMMNAD_LINE, new BaseIdentity("admin", "admin")));
        h.waitFor();
        return h.getStatus();
    }

    /** The master parties as "name|city|streets", sorted. */
    static List<String> masterParties() throws Exception {
        INmeDataModel model = server.getEngine().getDataModel();
        try (INmeOnlineTransaction tx = model.createTransaction()) {
            return tx.getMasterAccessor(model.getMasterModel().getMasterView("masters").getEntity("party"))
                    .findMasterRecords(new NmeSearchParameters(), 0, 100).stream()
                    .map((INmeMasterRecord r) -> r.getValue("name") + "|" + r.getValue("city") + "|" + r.getValue("streets"))
                    .sorted().collect(Collectors.toList());
        }
    }

    @Test
    void initialLoadsConsolidateParties() throws Exception {
        assertEquals(NmeTaskProcessStatus.FINISHED_OK, run("initial_crm"));
        assertEquals(NmeTaskProcessStatus.FINISHED_OK, run("initial_erp"));
        // "ann lee"/"prague" of erp is cleansed and matched to the crm party; streets come from crm's addresses
        assertEquals(Arrays.asList("ANN LEE|PRAGUE|Main 1; Side 2", "BOB MARSH|BRNO|Hill 3", "CID ROE|OSTRAVA|null"),
                masterParties());
    }
}
