/*
 * Drives NmeMdaService, the engine's MDA facade, over a fresh example server for each test, with
 * only the crm initial load run. Its proxy service gives an entity service API for the master
 * party. That API finds, counts, streams and reads records by id under the ALL_ROWS security
 * provider. The validations service makes cleanse, merge and identify services by entity and view
 * name. A publish action sets an override that is first previewed, then run as a task that must
 * finish before the data is checked again.
 */
package com.garnolor.nme.internal.engine.mda;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garnolor.dqc.commons.security.BaseIdentity;
import com.garnolor.dqc.commons.util.Value;
import com.garnolor.nme.core.exec.INmeTaskHandle;
import com.garnolor.nme.core.exec.NmeTaskProcessStatus;
import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.mda.INmeMdaPublishAction;
import com.garnolor.nme.core.mda.INmeMdaValidationsService;
import com.garnolor.nme.core.mda.api.IMdmEntityServiceApi;
import com.garnolor.nme.core.mda.api.IMdmRecord;
import com.garnolor.nme.core.mda.api.IMdmSecurityProvider;
import com.garnolor.nme.core.mda.api.filter.IMdmFilterColumn;
import com.garnolor.nme.core.mda.api.filter.MdmEntityFilter;
import com.garnolor.nme.core.mda.api.filter.MdmSqlCondition;
import com.garnolor.nme.core.mda.api.filter.MdmSqlConditionValue;
import com.garnolor.nme.core.mda.api.filter.StorageExpressionOperator;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.NmeOverrideColumnValue;
import com.garnolor.nme.core.model.trans.INmeRecordBase;
import com.garnolor.nme.internal.engine.services.ServicesTestServer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NmeMdaServiceTest {

    /**
     * Not static, so each test starts its own server in a new folder and no test sees another
     * test's override.
     */
    @TempDir
    Path home;

    /**
     * The proxy service of the MDA service finds, counts and reads by id the master parties of a
     * load, with and without a column condition, and with an advanced SQL condition (an unknown
     * column in it is refused).
     */
    @Test
    void proxyServiceFindsMasters() throws Exception {
        try (ServicesTestServer server = new ServicesTestServer(home)) {
            // Only the crm load runs, which leaves two master parties, one in PRAGUE and one in
            // BRNO, as the counts below show.
            assertEquals(NmeTaskProcessStatus.FINISHED_OK, server.load("initial_crm").getStatus());

            NmeMdaService mda = new NmeMdaService(server.getEngine());
            IMdmEntityServiceApi api = mda.getNmeProxyService()
                    .getEntityServiceApi(server.getEngine().getDataModel().getMasterModel().getMasterView("masters").getEntity("party"));
            // An empty filter counts every master.
            long all = api.countOfRecords(MdmEntityFilter.builder().build(), IMdmSecurityProvider.ALL_ROWS);
            assertEquals(2, all);

            // The city column, typed as a string, used by the column conditions and by the SQL
            // condition below.
            IMdmFilterColumn city = new IMdmFilterColumn() {
                @Override
                public String getName() {
                    return "city";
                }

                @Override
                public EntityColumnType getType() {
                    return EntityColumnType.STRING;
                }
            };
            // Exactly one of the two masters is in PRAGUE.
            MdmEntityFilter inPrague = MdmEntityFilter.builder()
                    .addColumnCondition(city, StorageExpressionOperator.EQ, Value.of("PRAGUE"), true).build();
            assertEquals(1, api.countOfRecords(inPrague, IMdmSecurityProvider.ALL_ROWS));
            List<IMdmRecord> found = new ArrayList<>();
            // The found records are copied into a list so that its size and first id can be read.
            api.findRecords(inPrague, IMdmSecurityProvider.ALL_ROWS, true).getRecords().forEach(found::add);
            assertEquals(1, found.size());
            // The id found through the filter reads back a record.
            assertNotNull(api.findRecordById(found.get(0).getId(), IMdmSecurityProvider.ALL_ROWS, false));

            // the advanced filter: an SQL condition over the entity's columns, values bound by position
            MdmSqlConditionValue brno = new MdmSqlConditionValue("BRNO", "city");
            // The one placeholder takes BRNO from the single value, and the lambda maps that value
            // to the city column for its type. The name test holds for both masters, so the count
            // is the one BRNO master.
            MdmEntityFilter sql = MdmEntityFilter.builder().sqlCondition(new MdmSqlCondition("upper(name) <> 'X' and city = ?",
                    Collections.singletonList(brno), v -> city)).build();
            assertEquals(1, api.countOfRecords(sql, IMdmSecurityProvider.ALL_ROWS));
            // town is no column of the entity, so counting with it throws a RuntimeException
            // instead of returning a number.
            MdmEntityFilter unknown = MdmEntityFilter.builder().sqlCondition(new MdmSqlCondition("town = ?",
                    Collections.singletonList(brno), v -> city)).build();
            assertThrows(RuntimeException.class, () -> api.countOfRecords(unknown, IMdmSecurityProvider.ALL_ROWS));
        }
    }

    /**
     * The validations service cleanses a record through the instance entity's cleansing plan; the
     * proxy service streams the masters; a publish action sets an override on a master: previewed,
     * then published as a task.
     */
    @Test
    void cleanseAndPublishOverride() throws Exception {
        try (ServicesTestServer server = new ServicesTestServer(home)) {
            server.load("initial_crm");
            NmeMdaService mda = new NmeMdaService(server.getEngine());

            Map<String, Object> input = new HashMap<>();
            // Padded, lower-case input values, keyed by the source column names.
            input.put("src_name", " eve adams ");
            input.put("src_city", "brno");
            Map<String, Object> cleansed = new HashMap<>();
            // Values are read through input::get and written through cleansed::put, for the crm
            // system. The plan trims and upper-cases them, so " eve adams " comes back as "EVE
            // ADAMS" in cio_name.
            mda.getValidationsService().createInstanceCleanseService("party")
                    .validate(input::get, server.getEngine().getDataModel().getInstanceLayer().getEntity("party"), cleansed::put, "crm");
            // The whole map is the failure message, to show what the plan did write.
            assertEquals("EVE ADAMS", cleansed.get("cio_name"), cleansed.toString());
            assertEquals("BRNO", cleansed.get("cio_city"), cleansed.toString());

            INmeMasterEntity party = server.getEngine().getDataModel().getMasterModel().getMasterView("masters").getEntity("party");
            IMdmEntityServiceApi api = mda.getNmeProxyService().getEntityServiceApi(party);
            List<IMdmRecord> masters = new ArrayList<>();
            // Collected once, to know how many masters there are and to pick one for the override.
            api.findRecords(MdmEntityFilter.builder().build(), IMdmSecurityProvider.ALL_ROWS, false).getRecords().forEach(masters::add);
            int streamed = 0;
            // Streams the same masters with only the name column. The iterable is disposed in the
            // finally block, even when the iteration fails.
            INmeDisposableIterable<? extends INmeRecordBase> records = api.getRecords(MdmEntityFilter.builder().build(),
                    Collections.singletonList("name"), IMdmSecurityProvider.ALL_ROWS);
            try {
                for (INmeRecordBase r : records) {
                    streamed++;
                }
            } finally {
                records.dispose();
            }
            // The stream yields as many records as the list holds.
            assertEquals(masters.size(), streamed);
            // The publish action acts as admin.
            INmeMdaPublishAction publish = mda.createPublishAction(new BaseIdentity("admin", "admin"));
            // Sets the first master's city to OSTRAVA, a city neither of the two loaded masters
            // has.
            publish.addSetOverrideOperation(party, masters.get(0).getId(),
                    Collections.singletonList(new NmeOverrideColumnValue(party.getColumnByName("city"), "OSTRAVA")));
            assertNotNull(publish.preview());
            // startPublish hands back a task handle, and waitFor blocks until the task ends so
            // that the status and the count below see the change.
            INmeTaskHandle task = publish.startPublish();
            task.waitFor();
            assertEquals(NmeTaskProcessStatus.FINISHED_OK, task.getStatus());
            IMdmFilterColumn city = new IMdmFilterColumn() {
                @Override
                public String getName() {
                    return "city";
                }

                @Override
                public EntityColumnType getType() {
                    return EntityColumnType.STRING;
                }
            };
            // Exactly the overridden master now matches OSTRAVA.
            assertEquals(1, api.countOfRecords(MdmEntityFilter.builder()
                    .addColumnCondition(city, StorageExpressionOperator.EQ, Value.of("OSTRAVA"), true).build(), IMdmSecurityProvider.ALL_ROWS));
        }
    }

    /**
     * The validations service previews the merge of one master party into the other (the survivor
     * keeps its id).
     */
    @Test
    void mergePreview() throws Exception {
        try (ServicesTestServer server = new ServicesTestServer(home)) {
            server.load("initial_crm");
            NmeMdaService mda = new NmeMdaService(server.getEngine());
            INmeMasterEntity party = server.getEngine().getDataModel().getMasterModel().getMasterView("masters").getEntity("party");
            List<IMdmRecord> masters = new ArrayList<>();
            mda.getNmeProxyService().getEntityServiceApi(party).findRecords(MdmEntityFilter.builder().build(), IMdmSecurityProvider.ALL_ROWS, false)
                    .getRecords().forEach(masters::add);
            // The first master found survives, and the second is merged into it in the preview.
            long survivor = masters.get(0).getId();
            // The preview's record id is the survivor's, not the merged master's.
            assertEquals(survivor, mda.getValidationsService().createMergingService("masters", "party")
                    .preview(survivor, Collections.singletonList(masters.get(1).getId()), new BaseIdentity("admin", "admin")).getRecordId());
        }
    }

    /**
     * Called through the interface, as the MDA calls them (entity name first, then the master view):
     * the master cleanse service is made for the party, and identify finds crm's master BOB MARSH by
     * its name and city through the party's master matching.
     */
    @Test
    void identifyMaster() throws Exception {
        try (ServicesTestServer server = new ServicesTestServer(home)) {
            server.load("initial_crm");
            // Used through INmeMdaValidationsService, so the arguments follow that interface's
            // order.
            INmeMdaValidationsService validations = new NmeMdaService(server.getEngine()).getValidationsService();
            assertNotNull(validations.createMasterCleanseService("party", "masters"));
            // The record to identify: a party with the crm master's name and city and no
            // relationships.
            INmeMdaValidationsService.IIdentifyRecord bob = new INmeMdaValidationsService.IIdentifyRecord() {
                @Override
                public String getEntityName() {
                    return "party";
                }

                @Override
                public Map<String, Value<Object>> getColumnValues() {
                    Map<String, Value<Object>> values = new HashMap<>();
                    values.put("name", Value.of("BOB MARSH"));
                    values.put("city", Value.of("BRNO"));
                    return values;
                }

                @Override
                public Collection<INmeMdaValidationsService.IIdentifyRelationship> getRelationships() {
                    return Collections.emptyList();
                }
            };
            // Exactly one master matches, and its city is the BRNO given in the record.
            INmeMdaValidationsService.INmeMdaIdentifyServiceResult found = validations.createMasterIdentifyService("party", "masters").identify(bob, 10);
            assertEquals(1, found.totalCount());
            assertEquals("BRNO", found.getIdentifiedRecords().iterator().next().getValue("city"));
        }
    }
}
