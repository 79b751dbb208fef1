/*
 * Tests the MdcRead and MdcIdentify plan steps by running small XML plans against a services test
 * server that has loaded the "initial_crm" data. start builds one server in a temporary home
 * shared by every test, adds an NmeEngineSupport for its engine to the contributed support
 * registry, and checks that the load finished OK; stop closes the server after all tests. Each
 * test passes its plan text and input names to run. run writes the plan as steps.xml under the
 * home's nme/plans directory, feeds one record per name into the "in" step, runs the plan and
 * returns each "out" record's map as a string. Because the server and plans directory are static,
 * every test overwrites the same steps.xml.
 */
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
        // Gives the server's contributed support registry an NmeEngineSupport built on the
        // server's engine, alongside whatever supports it already holds.
        server.getServerConfig().getServiceRegistry().findService(IModifiableContributedSupportRegistry.class)
                .addSupport(new NmeEngineSupport(server.getEngine()));
        // Fails the whole class right here if the crm load did not finish OK, so no test runs on
        // missing data.
        assertEquals(NmeTaskProcessStatus.FINISHED_OK, server.load("initial_crm").getStatus());
        // Plans are written under the server home; steps.xml is rewritten by each run call.
        plans = home.resolve("nme/plans").toFile();
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    /**
     * Each name becomes one input record whose only column is "who". The output strings come back
     * in the order the "out" step yields them. The executor is disposed in the finally block, so a
     * failing run or read does not leave it open.
     */
    private static List<String> run(String plan, String... names) throws Exception {
        PlanTestSupport.write(plans, "steps.xml", plan);
        INmeConfigContext ctx = server.getServerConfig().getServiceRegistry().findService(INmeConfigContext.class);
        PlanExecutor exec = new PlanExecutor(new File(plans, "steps.xml").getAbsolutePath(), ctx, 1);
        try {
            for (String n : names) {
                StepDataRecord sdr = new StepDataRecord();
                sdr.setValue("who", n);
                // Inputs must be queued before run, because run processes what the "in" step holds
                // at that point.
                exec.getInputs().get("in").addDataRecord(sdr);
            }
            exec.run();
            List<String> ret = new ArrayList<>();
            IRecordCacheOutputStep out = exec.getOutputs().get("out");
            StepDataRecord sdr;
            // Drains the output step until it returns null, so every record the plan produced is
            // collected.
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
        // Reads INSTANCE-layer parties whose cio_name equals the input "who" and adds cio_city and
        // src_name to the input columns.
        List<String> got = run("<plan><step id='in' kind='input'><column name='who'/></step>"
                + "<step id='read' class='" + MdcRead.class.getName() + "' from='in' modelConfigFile='../model.xml'"
                + " layer='INSTANCE' entity='party' bypassIdentity='true'>"
                + "<search><s entityColumn='cio_name' operator='EQ'><expression>who</expression></s></search>"
                + "<outputColumns><c name='cio_city'/><c name='src_name'/></outputColumns></step>"
                + "<step id='out' kind='output' from='read'/></plan>", "ANN LEE", "NOBODY");
        // A name with no match still yields one record, with null output columns, so the output
        // has exactly one record per input. "Ann Lee " keeps the trailing space it has in the
        // loaded data.
        assertEquals("[{who=ANN LEE, cio_city=PRAGUE, src_name=Ann Lee }, {who=NOBODY, cio_city=null, src_name=null}]", got.toString());
    }

    /**
     * Expects one identified record per input name. The regex places the match info columns after
     * the input columns and before the master's columns. The backreferences \1 and \2 require that
     * each master's id equals the master_id reported for its record, while the id numbers
     * themselves may vary.
     */
    @Test
    void mdcIdentifyGivesEachInstanceReadItsMaster() throws Exception {
        // the instance parties of the master of the name, read and identified as erp's parties
        List<String> got = run("<plan><step id='in' kind='input'><column name='who'/></step>"
                + "<step id='read' class='" + MdcRead.class.getName() + "' from='in' modelConfigFile='../model.xml'"
                + " layer='INSTANCE' entity='party' bypassIdentity='true'>"
                + "<search><s entityColumn='cio_name' operator='EQ'><expression>who</expression></s></search>"
                + "<outputColumns><c name='src_name'/><c name='src_city'/></outputColumns></step>"
                + "<step id='identify' class='" + MdcIdentify.class.getName() + "' from='read' modelConfigFile='../model.xml'"
                + " masterView='masters' entity='party' bypassIdentity='true'>"
                + "<origin>'erp#party'</origin>"
                + "<inputColumns><c entityColumn='src_name'><expression>src_name</expression></c>"
                + "<c entityColumn='src_city'><expression>src_city</expression></c></inputColumns>"
                + "<outputColumns><c name='name'/><c name='id'/></outputColumns></step>"
                + "<step id='out' kind='output' from='identify'/></plan>", "ANN LEE", "BOB MARSH");
        // match info of the identified record, then the columns of its master
        assertTrue(got.toString().matches("\\[\\{who=ANN LEE, src_name=Ann Lee , src_city=Prague, master_id=(\\d+), match_rule_name=name_city, "
                + "match_quality=1.0, match_related_id=0, name=ANN LEE, id=\\1}, \\{who=BOB MARSH, src_name=Bob Marsh, "
                + "src_city=Brno, master_id=(\\d+), match_rule_name=name_city, match_quality=1.0, match_related_id=0, "
                + "name=BOB MARSH, id=\\2}]"), got.toString());
    }

    /**
     * Only src_name gets a value; src_city has no expression and stays unset. With
     * outputMatchInfo='false' the expected record carries no match columns, and the master's name
     * is null.
     */
    @Test
    void mdcIdentifyLeavesAnInputColumnWithoutExpressionUnset() throws Exception {
        List<String> got = run("<plan><step id='in' kind='input'><column name='who'/></step>"
                + "<step id='identify' class='" + MdcIdentify.class.getName() + "' from='in' modelConfigFile='../model.xml'"
                + " masterView='masters' entity='party' bypassIdentity='true' outputMatchInfo='false'>"
                + "<origin>'erp#party'</origin>"
                + "<inputColumns><c entityColumn='src_name'><expression>who</expression></c><c entityColumn='src_city'/></inputColumns>"
                + "<outputColumns><c name='name'/></outputColumns></step>"
                + "<step id='out' kind='output' from='identify'/></plan>", "Ann Lee");
        assertEquals("[{who=Ann Lee, name=null}]", got.toString());
    }
}
