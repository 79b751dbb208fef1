/*
 * Checks that a plan-driven batch export publisher reads its plan from a temporary directory and
 * sends each plan input step's rows through the plan's steps into a CSV file. The rows come from a
 * faked data provider. It also checks that building the batch interface fails with a configuration
 * exception when the plan names an input the provider does not define. The publisher helper writes
 * the plan file before it configures a publisher with that file name. All fakes and the
 * directory-backed context come from PlanTestSupport.
 */
package com.garnolor.nme.dqc.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.batch.INmeBatchExportDataProvider;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.exec.INmeTaskExecutionContext;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.dqc.PlanTestSupport;
import com.garnolor.nme.io.memory.NmeInMemoryDisposableIterable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

class PlanBatchExportPublisherTest {

    @TempDir
    File dir;

    /**
     * The plan file is written first, so it already exists in the same directory that each test
     * later hands to PlanTestSupport.Context.
     */
    private PlanBatchExportPublisher publisher(String plan) throws Exception {
        PlanTestSupport.write(dir, "export.xml", plan);
        PlanBatchExportPublisher p = new PlanBatchExportPublisher();
        p.setPlanFileName("export.xml");
        return p;
    }

    /**
     * LinkedHashMap keeps "id" ahead of "name", which matches the column order of the plan's input
     * step.
     */
    private static Map<String, Object> row(long id, String name) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("name", name);
        return m;
    }

    @Test
    void writesTheProvidedDataThroughThePlan() throws Exception {
        PlanBatchExportPublisher p = publisher("<plan><step id='customers' kind='input'>"
                + "<column name='id' type='LONG'/><column name='name'/></step>"
                + "<step id='calc' kind='assign' from='customers'><assign column='next' type='LONG' expression='id + 1'/></step>"
                + "<step id='file' kind='csvWriter' from='calc' file='out.csv' separator=';'/></plan>");
        // A one-element array lets the lambda hand back the requested columns, because a lambda
        // can only capture effectively final locals.
        final Collection<?>[] asked = new Collection<?>[1];
        INmeBatchExportDataProvider provider = PlanTestSupport.fake(INmeBatchExportDataProvider.class,
                "getDefinedDataSourceNames", Collections.singleton("customers"),
                "getDataSourceFor", (java.util.function.Function<Object[], Object>) args -> {
                    // The third argument is the column collection the publisher asks the provider
                    // for; the test later compares it with the input step's declared columns.
                    asked[0] = (Collection<?>) args[2];
                    return new NmeInMemoryDisposableIterable<>(Arrays.asList(row(1, "Ann"), row(41, "Bob")));
                });
        INmeTaskExecutionContext ctx = PlanTestSupport.fake(INmeTaskExecutionContext.class, "getProperties", new HashMap<String, String>());
        p.createBatchInterface(PlanTestSupport.fake(INmeDataModel.class), provider, new PlanTestSupport.Context(dir))
                .execute(Collections.<String, String>emptyMap(), PlanTestSupport.fake(INmeBatchTransaction.class),
                        INmeProgressReporter.DUMMY, ctx);
        // The requested columns follow the input step's declaration order.
        assertEquals(Arrays.asList("id", "name"), asked[0]);
        // The header gains the assigned column "next", ';' comes from the writer step, and next is
        // id + 1, so 1 becomes 2 and 41 becomes 42.
        assertEquals("id;name;next\n1;Ann;2\n41;Bob;42\n",
                new String(Files.readAllBytes(new File(dir, "out.csv").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    void rejectsInputsTheProviderDoesNotDefine() throws Exception {
        PlanBatchExportPublisher p = publisher("<plan><step id='orders' kind='input'><column name='id'/></step>"
                + "<step id='file' kind='csvWriter' from='orders' file='out.csv'/></plan>");
        INmeBatchExportDataProvider provider = PlanTestSupport.fake(INmeBatchExportDataProvider.class,
                "getDefinedDataSourceNames", Collections.singleton("customers"));
        // The failure comes from createBatchInterface itself, before any execute, because 'orders'
        // is not in the provider's set {customers}.
        NmeConfigException e = assertThrows(NmeConfigException.class,
                () -> p.createBatchInterface(PlanTestSupport.fake(INmeDataModel.class), provider, new PlanTestSupport.Context(dir)));
        assertTrue(e.getMessage().contains("input 'orders'"), e.getMessage());
    }
}
