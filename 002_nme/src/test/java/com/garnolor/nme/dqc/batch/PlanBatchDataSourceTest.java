/*
 * Tests PlanBatchDataSource over a plan written to load.xml in a temporary folder. The source
 * helper sets the path variable dataDir to the folder's data subfolder and the parameter src to
 * crm. The first test runs a reader, assign and output plan and collects each emitted row as
 * entity:id:full:source. The second checks that plans with input steps, or with outputs the entity
 * predicate rejects, fail with configuration errors when the batch interface is created.
 */
package com.garnolor.nme.dqc.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.dqc.PlanTestSupport;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

class PlanBatchDataSourceTest {

    @TempDir
    File dir;

    /**
     * Each call rewrites load.xml, so only the last plan given is read.
     */
    private PlanBatchDataSource source(String plan) throws Exception {
        PlanTestSupport.write(dir, "load.xml", plan);
        PlanBatchDataSource ds = new PlanBatchDataSource();
        ds.setPlanFileName("load.xml");
        PathVariableDef var = new PathVariableDef();
        var.setName("dataDir");
        var.setValue(new File(dir, "data").getAbsolutePath());
        ds.setPathVariables(new PathVariableDef[] {var});
        AdditionalParameterDef param = new AdditionalParameterDef();
        param.setName("src");
        param.setValue("crm");
        ds.setAdditionalParameters(new AdditionalParameterDef[] {param});
        return ds;
    }

    @Test
    void loadsPlanOutputsIntoTheirEntities() throws Exception {
        new File(dir, "data").mkdir();
        // Bob's last name is quoted because it contains a comma; the expected row keeps it as one
        // value, "Mc, Cain".
        PlanTestSupport.write(new File(dir, "data"), "people.csv", "id,first,last\n1,Ann,Lee\n2,Bob,\"Mc, Cain\"\n");
        PlanBatchDataSource ds = source("<plan>"
                + "<step id='read' kind='csvReader' file='${dataDir}/people.csv'>"
                + "<column name='id' type='LONG'/><column name='first'/><column name='last'/></step>"
                + "<step id='calc' kind='assign' from='read'><assign column='full' expression=\"first + ' ' + last\"/>"
                + "<assign column='source' expression=\"'${src}'\"/></step>"
                + "<step id='person' kind='output' from='calc'/></plan>");
        List<String> got = new ArrayList<>();
        // The predicate names the entities accepted as outputs. execute gets no extra parameters,
        // a callback per row and a progress reporter that reports nothing.
        ds.createBatchInterface(name -> name.equals("person"), new PlanTestSupport.Context(dir))
                .execute(Collections.<String, String>emptyMap(), (String entity, Map<String, Object> values) ->
                        got.add(entity + ":" + values.get("id") + ":" + values.get("full") + ":" + values.get("source")),
                        INmeProgressReporter.DUMMY);
        // full joins first and last with a space, and source comes from ${src}. For row 1 that
        // gives person:1:Ann Lee:crm.
        assertEquals(Arrays.asList("person:1:Ann Lee:crm", "person:2:Bob Mc, Cain:crm"), got);
    }

    @Test
    void rejectsPlansWithInputsOrUnknownOutputs() throws Exception {
        PlanBatchDataSource withInput = source("<plan><step id='in' kind='input'><column name='a'/></step>"
                + "<step id='person' kind='output' from='in'/></plan>");
        // The error comes from createBatchInterface itself, before anything is executed.
        NmeConfigException e = assertThrows(NmeConfigException.class,
                () -> withInput.createBatchInterface(name -> true, new PlanTestSupport.Context(dir)));
        assertTrue(e.getMessage().contains("must not have any inputs"), e.getMessage());

        new File(dir, "data").mkdir();
        PlanTestSupport.write(new File(dir, "data"), "x.csv", "a\n1\n");
        PlanBatchDataSource unknown = source("<plan><step id='read' kind='csvReader' file='${dataDir}/x.csv'/>"
                + "<step id='car' kind='output' from='read'/></plan>");
        // The predicate accepts only person, so the output step car is rejected and named in the
        // message.
        e = assertThrows(NmeConfigException.class,
                () -> unknown.createBatchInterface(name -> name.equals("person"), new PlanTestSupport.Context(dir)));
        assertTrue(e.getMessage().contains("output 'car'"), e.getMessage());
    }
}
