/*
 * Starts the example engine with nme.parallel.strategy set to FULL, injected into server.xml
 * before the engine is built. It then runs crm's and erp's initial loads at the same time. The
 * test checks that the model uses NmeTransactionCoordinator and that the resulting masters equal
 * those of the sequential loads in BatchLoadsTest.
 */
package com.garnolor.nme.internal.engine.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.dqc.commons.security.BaseIdentity;
import com.garnolor.nme.core.exec.INmeTaskHandle;
import com.garnolor.nme.core.exec.NmeTaskProcessStatus;
import com.garnolor.nme.core.exec.NmeTaskSource;
import com.garnolor.nme.internal.engine.exec.parallel.NmeTransactionCoordinator;
import com.garnolor.nme.internal.engine.model.NmeModelImpl;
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

/**
 * The example engine with the full parallel strategy (runtime property nme.parallel.strategy of
 * server.xml, read when the engine is built): batch loads run side by side and the transaction
 * coordinator orders their changes.
 */
class ParallelStrategyTest {

    @TempDir
    static Path home;

    @BeforeAll
    static void start() throws Exception {
        // The server goes into BatchLoadsTest's static field, because BatchLoadsTest.masterParties
        // reads that field.
        BatchLoadsTest.server = new ServicesTestServer(home, h -> {
            Path serverXml = h.resolve("server.xml");
            // String.replace puts the property in front of every "<runtimeProperties>" tag in the
            // file.
            Files.write(serverXml, new String(Files.readAllBytes(serverXml), StandardCharsets.UTF_8).replace("<runtimeProperties>",
                    "<runtimeProperties><property name=\"nme.parallel.strategy\" value=\"FULL\"/>").getBytes(StandardCharsets.UTF_8));
        });
    }

    @AfterAll
    static void stop() {
        BatchLoadsTest.server.close();
    }

    @Test
    void loadsRunSideBySide() throws Exception {
        // The cast to NmeModelImpl is needed to reach the coordinator, which shows the FULL
        // strategy took effect.
        assertTrue(((NmeModelImpl) BatchLoadsTest.server.getEngine().getDataModel()).getTransactionCoordinator() instanceof NmeTransactionCoordinator);
        NmeTaskSource source = new NmeTaskSource(NmeTaskSource.COMMNAD_LINE, new BaseIdentity("admin", "admin"));
        // Both loads are invoked before either is waited for, so they can overlap.
        INmeTaskHandle crm = BatchLoadsTest.server.getEngine().getBatchInterface().getLoadOperationByName("initial_crm")
                .invoke(Collections.emptyMap(), source);
        INmeTaskHandle erp = BatchLoadsTest.server.getEngine().getBatchInterface().getLoadOperationByName("initial_erp")
                .invoke(Collections.emptyMap(), source);
        crm.waitFor();
        erp.waitFor();
        assertEquals(NmeTaskProcessStatus.FINISHED_OK, crm.getStatus());
        assertEquals(NmeTaskProcessStatus.FINISHED_OK, erp.getStatus());
        // Same three masters as the sequential crm then erp loads give in BatchLoadsTest.
        assertEquals(Arrays.asList("ANN LEE|PRAGUE|Main 1; Side 2", "BOB MARSH|BRNO|Hill 3", "CID ROE|OSTRAVA|null"),
                BatchLoadsTest.masterParties());
    }
}
