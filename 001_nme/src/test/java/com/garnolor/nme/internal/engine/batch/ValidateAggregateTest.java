package com.garnolor.nme.internal.engine.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;
import com.garnolor.nme.core.persistence.NmeSearchParameters;
import com.garnolor.nme.internal.engine.services.ServicesTestServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * The example's aggregating plan (parties per master, model.xml: aggregatingOperation) and validating
 * plan (master parties without a city, validatingOperation) run in the consolidation of batch loads,
 * behind the licence check.
 */
class ValidateAggregateTest {

    /**
     * A fresh home per test; the server is built inside the test over it.
     */
    @TempDir
    Path home;

    @Test
    void loadsAggregatePartiesAndValidateMasters() throws Exception {
        // C2 has an empty city, which the validating plan reports as NO CITY for BOB MARSH.
        try (ServicesTestServer server = new ServicesTestServer(home, h -> Files.write(h.resolve("data/crm_party.csv"),
                "source_id,src_name,src_city\nC1,Ann Lee,Prague\nC2,Bob Marsh,\n".getBytes(StandardCharsets.UTF_8)))) {
            // crm runs before erp, and each must finish OK.
            MasterMatchingTest.load(server, "initial_crm", "initial_erp");
            INmeDataModel model = server.getEngine().getDataModel();
            try (INmeOnlineTransaction tx = model.createTransaction()) {
                // erp's ann lee (E1) joins crm's Ann Lee (C1): both count 2 parties, and C1 is counted
                // again though the erp load did not change it
                assertEquals(Arrays.asList("C1=2", "C2=1", "E1=2", "E2=1"), tx.getInstanceAccessor(model.getInstanceLayer().getEntity("party"))
                        .findInstanceRecords(new NmeSearchParameters(), 0, 100).stream()
                        .map(r -> r.getValue("source_id") + "=" + r.getValue("agg_parties")).sorted().collect(Collectors.toList()));
                // Three masters for four instances, since only E1 joins another party. Sorted as
                // strings, so the record order does not matter.
                assertEquals(Arrays.asList("ANN LEE=OK", "BOB MARSH=NO CITY", "CID ROE=OK"), tx.getMasterAccessor(model.getMasterModel().getMasterView("masters").getEntity("party"))
                        .findMasterRecords(new NmeSearchParameters(), 0, 100).stream()
                        .map(r -> r.getValue("name") + "=" + r.getValue("val_city")).sorted().collect(Collectors.toList()));
            }
        }
    }
}
