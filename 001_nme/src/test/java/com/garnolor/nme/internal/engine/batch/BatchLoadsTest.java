package com.garnolor.nme.internal.engine.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garnolor.nme.core.exec.NmeTaskProcessStatus;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.trans.INmeInstanceRecord;
import com.garnolor.nme.core.model.trans.INmeMasterRecord;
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
import java.util.List;
import java.util.Map;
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
        return run(load, Collections.emptyMap());
    }

    static NmeTaskProcessStatus run(String load, Map<String, String> params) throws Exception {
        return server.load(load, params).getStatus();
    }

    /** The active master parties as "name|city|streets", sorted. */
    static List<String> masterParties() throws Exception {
        INmeDataModel model = server.getEngine().getDataModel();
        try (INmeOnlineTransaction tx = model.createTransaction()) {
            return tx.getMasterAccessor(model.getMasterModel().getMasterView("masters").getEntity("party"))
                    .findMasterRecords(new NmeSearchParameters(), 0, 100).stream().filter(INmeMasterRecord::isActive)
                    .map((INmeMasterRecord r) -> r.getValue("name") + "|" + r.getValue("city") + "|" + r.getValue("streets"))
                    .sorted().collect(Collectors.toList());
        }
    }

    /** The source ids of the entity's active instance records, sorted. */
    static List<String> activeInstances(String entity) throws Exception {
        return activeInstances(server, entity);
    }

    static List<String> activeInstances(ServicesTestServer server, String entity) throws Exception {
        INmeDataModel model = server.getEngine().getDataModel();
        try (INmeOnlineTransaction tx = model.createTransaction()) {
            return tx.getInstanceAccessor(model.getInstanceLayer().getEntity(entity))
                    .findInstanceRecords(new NmeSearchParameters(), 0, 100).stream().filter(INmeInstanceRecord::isActive)
                    .map(r -> (String) r.getValue("source_id")).sorted().collect(Collectors.toList());
        }
    }

    @Test
    void consolidationFollowsStoredPlan() {
        // nme/executionplan.xml orders the steps that depend on no other step unlike the engine's own order
        assertEquals("[Related records(masters.contact), CopyColumns(address -(addresses)-> party, COPY_CLEAN), Cleanse(party), "
                + "Match(party), Aggregate(party), Merge(masters.party), Related records(masters.party), Validate(masters.party), "
                + "MasterMatch(masters.party)]",
                server.getEngine().getDataModel().getConsolidationPlan().toString());
    }

    @Test
    void loadsConsolidateParties() throws Exception {
        assertEquals(NmeTaskProcessStatus.FINISHED_OK, run("initial_crm"));
        assertEquals(NmeTaskProcessStatus.FINISHED_OK, run("initial_erp"));
        // "ann lee"/"prague" of erp is cleansed and matched to the crm party; streets come from crm's addresses
        assertEquals(Arrays.asList("ANN LEE|PRAGUE|Main 1; Side 2", "BOB MARSH|BRNO|Hill 3", "CID ROE|OSTRAVA|null"),
                masterParties());

        // delta: erp deletes Cid Roe and inserts a Bob Marsh that joins crm's one
        assertEquals(NmeTaskProcessStatus.FINISHED_OK, run("delta_erp"));
        assertEquals(Arrays.asList("ANN LEE|PRAGUE|Main 1; Side 2", "BOB MARSH|BRNO|Hill 3"), masterParties());

        // full: crm now holds C1 and CA1 only, the others of crm are deactivated
        assertEquals(NmeTaskProcessStatus.FINISHED_OK, run("full_crm"));
        assertEquals(Arrays.asList("C1", "E1", "E3"), activeInstances("party"));
        assertEquals(Arrays.asList("CA1"), activeInstances("address"));

        // the same data again through a multi-load, reprocessing by source id and a full reprocess change nothing
        for (String op : new String[] {"multi_load", "reprocess_party", "full_reprocess"}) {
            assertEquals(NmeTaskProcessStatus.FINISHED_OK, run(op), op);
            assertEquals(Arrays.asList("C1", "E1", "E3"), activeInstances("party"), op);
        }

        // delta: erp's Ann Lee moves to Brno and is rematched (rematchIfChangedColumns) apart from crm's Ann Lee of Prague
        Files.write(home.resolve("data/erp_party_delta.csv"), "source_id,src_name,src_city,change_type\nE1,ann lee,brno,U\n"
                .getBytes(StandardCharsets.UTF_8));
        assertEquals(NmeTaskProcessStatus.FINISHED_OK, run("delta_erp"));
        assertEquals(Arrays.asList("ANN LEE|BRNO", "ANN LEE|PRAGUE", "BOB MARSH|BRNO"),
                masterParties().stream().map(p -> p.substring(0, p.lastIndexOf('|'))).collect(Collectors.toList()));
    }

    /**
     * A delta of crm's parties as central records with their addresses dependent on them: a delta
     * older than the stored records leaves the party's addresses active, also those it omits.
     */
    @Test
    void olderCentralDeltaKeepsItsDependentRecords(@TempDir Path dir) throws Exception {
        String op = "<op class=\"com.garnolor.nme.engine.batch.DeltaLoadBatchOperation\" name=\"delta_crm\" sourceSystem=\"crm\">"
                + "<dataProvider class=\"com.garnolor.nme.dqc.batch.PlanBatchDataSource\" planFileName=\"plans/delta_crm.xml\"/><descriptors>"
                + "<entity class=\"com.garnolor.nme.engine.batch.load.CentralEntity\" name=\"party\" keyColumn=\"source_id\"/>"
                + "<entity class=\"com.garnolor.nme.engine.batch.load.DependentEntity\" name=\"address\" keyColumn=\"src_party_id\" centralEntity=\"party\"/>"
                + "</descriptors></op>";
        String plan = "<plan><step id='parties' kind='csvReader' file='../../data/crm_party_delta.csv'><column name='source_id' type='STRING'/>"
                + "<column name='src_name' type='STRING'/><column name='src_city' type='STRING'/><column name='change_type' type='STRING'/>"
                + "<column name='source_timestamp' type='DATETIME'/><column name='origin' type='STRING'/></step>"
                + "<step id='addresses' kind='csvReader' file='../../data/crm_address_delta.csv'><column name='source_id' type='STRING'/>"
                + "<column name='src_party_id' type='STRING'/><column name='src_street' type='STRING'/><column name='source_timestamp' type='DATETIME'/>"
                + "<column name='origin' type='STRING'/></step>"
                + "<step id='party' kind='output' from='parties'/><step id='address' kind='output' from='addresses'/></plan>";
        try (ServicesTestServer crm = new ServicesTestServer(dir, h -> {
            Path batchXml = h.resolve("nme/batch.xml");
            Files.write(batchXml, new String(Files.readAllBytes(batchXml), StandardCharsets.UTF_8)
                    .replace("<loadOperations>", "<loadOperations>" + op).getBytes(StandardCharsets.UTF_8));
            Files.write(h.resolve("nme/plans/delta_crm.xml"), plan.getBytes(StandardCharsets.UTF_8));
            Files.write(h.resolve("data/crm_party_delta.csv"), ("source_id,src_name,src_city,change_type,source_timestamp,origin\n"
                    + "C1,Ann Lee,Prague,U,2000-01-01 00:00:00,crm#party\n").getBytes(StandardCharsets.UTF_8));
            Files.write(h.resolve("data/crm_address_delta.csv"), ("source_id,src_party_id,src_street,source_timestamp,origin\n"
                    + "CA2,C1,Side 2,2000-01-01 00:00:00,crm#address\n").getBytes(StandardCharsets.UTF_8));
        })) {
            assertEquals(NmeTaskProcessStatus.FINISHED_OK, crm.load("initial_crm").getStatus());
            assertEquals(NmeTaskProcessStatus.FINISHED_OK, crm.load("delta_crm").getStatus());
            assertEquals(Arrays.asList("CA1", "CA2", "CA3"), activeInstances(crm, "address"));
        }
    }
}
