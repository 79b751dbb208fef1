/*
 * Runs engine stewardship scenarios against one example server shared by all tests of the class.
 * The server is stored in BatchLoadsTest.server, started once after the crm and erp initial loads,
 * and closed at the end. The tests read and change the same loaded data, so each one undoes what
 * it changes. The override test removes its override, which keeps BOB MARSH's city at BRNO for the
 * custom action. The label-search test deletes its draft, which keeps the draft count at zero for
 * the other draft test.
 */
package com.garnolor.nme.internal.engine.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garnolor.dqc.commons.security.BaseIdentity;
import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.dqc.commons.util.Value;
import com.garnolor.nme.core.drafts.INmeDraftService;
import com.garnolor.nme.core.exec.NmeTaskProcessStatus;
import com.garnolor.nme.core.mda.api.drafts.IMdmDraftFilter;
import com.garnolor.nme.core.mda.api.drafts.IMdmStoredDraft;
import com.garnolor.nme.core.mda.api.drafts.MdmDraftFilter;
import com.garnolor.nme.core.mda.api.filter.IMdmFilterColumn;
import com.garnolor.nme.core.mda.api.filter.MdmEntityFilter;
import com.garnolor.nme.core.mda.api.filter.StorageExpressionOperator;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.NmeOverrideColumnValue;
import com.garnolor.nme.core.model.customaction.INmeCustomActions;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;
import com.garnolor.nme.core.persistence.NmeLogicalOperator;
import com.garnolor.nme.core.persistence.NmeSearchParameters;
import com.garnolor.nme.core.security.INmeServiceRequestInfo;
import com.garnolor.nme.internal.engine.drafts.MdmDraftServiceApi;
import com.garnolor.nme.internal.engine.manual.OverridesService;
import com.garnolor.nme.internal.engine.services.ServicesTestServer;
import com.garnolor.rdm.sql.parser.RdmExprDatabaseType;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Stewardship of the example engine behind the licence check: overrides set through
 * OverridesService and NmeSteward, drafts of NmeDraftService, the model statistics, a dataset and a
 * custom action.
 */
class StewardshipTest {

    /**
     * Static, since the one server of the class keeps its copy of the example in this folder for
     * all the tests.
     */
    @TempDir
    static Path home;

    @BeforeAll
    static void start() throws Exception {
        // Stored in BatchLoadsTest's static field, from which every test of this class reads the
        // engine back.
        BatchLoadsTest.server = new ServicesTestServer(home);
        // Both loads must finish before any test runs, since the statistics, dataset and master
        // lookups below count on the data of both.
        assertEquals(NmeTaskProcessStatus.FINISHED_OK, BatchLoadsTest.run("initial_crm"));
        assertEquals(NmeTaskProcessStatus.FINISHED_OK, BatchLoadsTest.run("initial_erp"));
    }

    @AfterAll
    static void stop() {
        BatchLoadsTest.server.close();
    }

    @Test
    void overrideOfAMasterValueIsSetAndRemoved() throws Exception {
        INmeDataModel model = BatchLoadsTest.server.getEngine().getDataModel();
        INmeMasterEntity party = model.getMasterModel().getMasterView("masters").getEntity("party");
        OverridesService overrides = new OverridesService(BatchLoadsTest.server.getEngine().getTaskExecutor(), model);
        long id = SpecialLoadsTest.masterId("BOB MARSH");
        // Request info for the override calls: it acts as admin, has no HTTP headers and uses a
        // fixed correlation id of 1.
        INmeServiceRequestInfo admin = new INmeServiceRequestInfo() {
            public IIdentity getIdentity() {
                return new BaseIdentity("admin", "admin");
            }

            public String getHeader(String name) {
                return null;
            }

            public Long getCorrelationId() {
                return 1L;
            }
        };

        // applyOverrides hands a steward to the lambda, and the override replaces the master's
        // city with OLOMOUC. The master list below shows the change at once.
        overrides.applyOverrides("setOverride", admin, steward -> steward.addSetOverride(id,
                Collections.singletonList(new NmeOverrideColumnValue(party.getColumnByName("city"), "OLOMOUC")), party));
        // Entries read name|city|street; the second one is BOB MARSH, whose city has turned from
        // BRNO to OLOMOUC.
        assertEquals("BOB MARSH|OLOMOUC|Hill 3", BatchLoadsTest.masterParties().get(1));
        // Only the city column is asked for, so the map holds just the overridden value.
        assertEquals(Collections.singletonMap("city", "OLOMOUC"), overrides.getOverrides(id, party, Collections.singletonList(party.getColumnByName("city"))));

        // Removing all overrides of the master brings back the loaded city BRNO, which the
        // custom-action test of this class expects.
        overrides.applyOverrides("removeOverride", admin, steward -> steward.addRemoveAllOverrides(id, party));
        assertEquals("BOB MARSH|BRNO|Hill 3", BatchLoadsTest.masterParties().get(1));
    }

    @Test
    void draftIsCreatedMovedAndDeleted() {
        INmeDraftService drafts = BatchLoadsTest.server.getEngine().getDraftService();
        // The draft starts in step review of workflow partyFlow.
        IMdmStoredDraft draft = drafts.createDraft("new party", "admin", new Date(), "review", "partyFlow", "created", null);
        drafts.moveDraft(draft.getId(), "approve", "moved");
        assertEquals("approve", drafts.getDraft(draft.getId(), false).getWorkflowStep());
        // After this delete, findDrafts counts no drafts, which holds only if no other test left a
        // draft behind. getDraft with true still returns the draft, in the step it was moved to.
        drafts.deleteDraft(draft.getId(), "deleted", true);
        assertEquals(0, drafts.findDrafts(new NmeSearchParameters(), 0, 10, null, false).getTotalCount());
        assertEquals("approve", drafts.getDraft(draft.getId(), true).getWorkflowStep());
    }

    @Test
    void draftIsFoundByAPartOfItsLabel() {
        INmeDraftService drafts = BatchLoadsTest.server.getEngine().getDraftService();
        // Created in step review of partyFlow, the step the filter below asks for. The finally
        // block deletes it again so the other draft test finds no draft.
        IMdmStoredDraft draft = drafts.createDraft("new party", "admin", new Date(), "review", "partyFlow", "created", null);
        try {
            // The draft column to filter on, LABEL, typed as a string.
            IMdmFilterColumn label = new IMdmFilterColumn() {
                @Override
                public String getName() {
                    return "LABEL";
                }

                @Override
                public EntityColumnType getType() {
                    return EntityColumnType.STRING;
                }
            };
            // Restricts the search to drafts at step review of workflow partyFlow.
            IMdmDraftFilter.IMdmDraftFilterStep review = new IMdmDraftFilter.IMdmDraftFilterStep() {
                @Override
                public String getWorkflow() {
                    return "partyFlow";
                }

                @Override
                public String getStep() {
                    return "review";
                }
            };
            // The builder is used only to make the column condition list: LABEL contains "part",
            // which matches the label "new party". The empty lists and the null fill the filter's
            // other arguments with nothing.
            MdmDraftFilter containsParty = new MdmDraftFilter(0, 10, NmeLogicalOperator.AND, MdmEntityFilter.builder()
                    .addColumnCondition(label, StorageExpressionOperator.CONTAINS, Value.of("part"), true).build().getColumnConditions(),
                    Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), null, Collections.emptyList(),
                    Collections.singletonList(review));
            // MdmDraftServiceApi runs the filter over the draft service with H2 expressions, and
            // exactly the new draft's id is expected back.
            assertEquals(Collections.singletonList(draft.getId()), new MdmDraftServiceApi(drafts, RdmExprDatabaseType.H2)
                    .findDrafts(containsParty, false).getDrafts().stream().map(IMdmStoredDraft::getId).collect(Collectors.toList()));
        } finally {
            drafts.deleteDraft(draft.getId(), "deleted", false);
        }
    }

    @Test
    void statisticsCountRecordsPerSystem() throws Exception {
        INmeDataModel model = BatchLoadsTest.server.getEngine().getDataModel();
        // Four active party instances from the crm and erp loads fold into three active masters,
        // so at least two instances share a master.
        assertEquals(4, model.getModelStatistics().getInstanceStatistics().get(model.getInstanceLayer().getEntity("party")).getActiveTotal());
        assertEquals(3, model.getModelStatistics().getMasterStatistics()
                .get(model.getMasterModel().getMasterView("masters").getEntity("party")).getActive());
    }

    @Test
    void datasetCountsPartiesPerCity() throws Exception {
        INmeDataModel model = BatchLoadsTest.server.getEngine().getDataModel();
        try (INmeOnlineTransaction tx = model.createTransaction()) {
            // Rows are turned into city=count and sorted, so the check does not rest on the order
            // findList returns. The counts add up to four, the same as the active party instances
            // above, not the three masters.
            List<String> rows = tx.getDatasetAccessor(model.getDatasetLayer().getEntity("party_cities"))
                    .findList(new NmeSearchParameters(), 0, 10, null).stream()
                    .map(r -> r.get("city") + "=" + r.get("party_count")).sorted().collect(Collectors.toList());
            assertEquals(Arrays.asList("BRNO=1", "OSTRAVA=1", "PRAGUE=2"), rows);
        }
    }

    @Test
    void customActionRunsItsPlanOnTheRecord() throws Exception {
        INmeDataModel model = BatchLoadsTest.server.getEngine().getDataModel();
        INmeMasterEntity party = model.getMasterModel().getMasterView("masters").getEntity("party");
        // Takes whichever custom action the party entity lists first.
        INmeCustomActions.INmeCustomAction greet = model.getCustomActions().getCustomActions(party).iterator().next();
        // The message carries the master's name and city. BRNO holds only while no override from
        // the override test is left on the record.
        assertEquals("Hello BOB MARSH of BRNO", greet.execute(SpecialLoadsTest.masterId("BOB MARSH")).getMessage());
    }
}
