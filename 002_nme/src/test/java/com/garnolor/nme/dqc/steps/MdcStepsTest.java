package com.garnolor.nme.dqc.steps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.dqc.model.environment.contribution.IModifiableContributedSupportRegistry;
import com.garnolor.dqc.tasks.common.online.IRecordCacheOutputStep;
import com.garnolor.dqc.tasks.common.online.StepDataRecord;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.exec.NmeTaskProcessStatus;
import com.garnolor.nme.dqc.PlanTestSupport;
import com.garnolor.nme.internal.dqc.PlanExecutor;
import com.garnolor.nme.internal.engine.services.ServicesTestServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * MdcRead and MdcIdentify in plans, against the example engine loaded with crm's parties.
 */
class MdcStepsTest {

    @TempDir
    static Path home;

    static ServicesTestServer server;

    static File plans;

    @BeforeAll
    static void start() throws Exception {
        server = new ServicesTestServer(home);
        server.getServerConfig().getServiceRegistry().findService(IModifiableContributedSupportRegistry.class)
                .addSupport(new NmeEngineSupport(server.getEngine()));
        assertEquals(NmeTaskProcessStatus.FINISHED_OK, server.load("initial_crm").getStatus());
        plans = home.resolve("nme/plans").toFile();
        PlanTestSupport.write(plans, "steps_model.xml", "<model><instanceLayer><entities><entity name='party'><columns>"
                + "<column name='src_name' type='STRING' origin='SOURCE'/><column name='src_city' type='STRING' origin='SOURCE'/>"
                + "<column name='cio_name' type='STRING' origin='CLEAN'/><column name='cio_city' type='STRING' origin='CLEAN'/>"
                + "</columns><matchingOperation><matchings><matching/></matchings></matchingOperation></entity></entities></instanceLayer>"
                + "<masterLayers><masterLayer name='masters'><entities>"
                + "<entity class='com.garnolor.nme.engine.model.PersistentMasterEntity' name='party'><columns>"
                + "<column name='name' type='STRING'/><column name='city' type='STRING'/></columns>"
                + "<consolidation instanceEntity='party' groupingColumn='master_id'/></entity></entities></masterLayer></masterLayers></model>");
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    private static List<String> run(String plan, String... names) throws Exception {
        PlanTestSupport.write(plans, "steps.xml", plan);
        INmeConfigContext ctx = server.getServerConfig().getServiceRegistry().findService(INmeConfigContext.class);
        PlanExecutor exec = new PlanExecutor(new File(plans, "steps.xml").getAbsolutePath(), ctx, 1);
        try {
            for (String n : names) {
                StepDataRecord sdr = new StepDataRecord();
                sdr.setValue("who", n);
                exec.getInputs().get("in").addDataRecord(sdr);
            }
            exec.run();
            List<String> ret = new ArrayList<>();
            IRecordCacheOutputStep out = exec.getOutputs().get("out");
            StepDataRecord sdr;
            while ((sdr = out.getDataRecord()) != null) {
                ret.add(sdr.asMap().toString());
            }
            return ret;
        } finally {
            exec.dispose();
        }
    }

    @Test
    void mdcReadFindsTheInstanceRecordsOfTheSearchedName() throws Exception {
        List<String> got = run("<plan><step id='in' kind='input'><column name='who'/></step>"
                + "<step id='read' class='" + MdcRead.class.getName() + "' from='in' modelConfigFile='steps_model.xml'"
                + " layer='INSTANCE' entity='party' bypassIdentity='true'>"
                + "<search><s entityColumn='cio_name' operator='EQ'><expression>who</expression></s></search>"
                + "<outputColumns><c name='cio_city'/><c name='src_name'/></outputColumns></step>"
                + "<step id='out' kind='output' from='read'/></plan>", "ANN LEE", "NOBODY");
        assertEquals("[{who=ANN LEE, cio_city=PRAGUE, src_name=Ann Lee }, {who=NOBODY, cio_city=null, src_name=null}]", got.toString());
    }

    @Test
    void mdcIdentifyGivesTheMasterOfAMatchingRecord() throws Exception {
        List<String> got = run("<plan><step id='in' kind='input'><column name='who'/></step>"
                + "<step id='identify' class='" + MdcIdentify.class.getName() + "' from='in' modelConfigFile='steps_model.xml'"
                + " masterView='masters' entity='party' bypassIdentity='true'>"
                + "<origin>'crm#party'</origin>"
                + "<inputColumns><c entityColumn='src_name'><expression>who</expression></c>"
                + "<c entityColumn='src_city'><expression>'prague '</expression></c></inputColumns>"
                + "<outputColumns><c name='name'/><c name='id'/></outputColumns></step>"
                + "<step id='out' kind='output' from='identify'/></plan>", " ann lee");
        // match info of the identified record, then the columns of its master
        assertTrue(got.toString().matches("\\[\\{who= ann lee, master_id=(\\d+), match_rule_name=name_city, match_quality=1.0, "
                + "match_related_id=0, name=ANN LEE, id=\\1}]"), got.toString());
    }
}
