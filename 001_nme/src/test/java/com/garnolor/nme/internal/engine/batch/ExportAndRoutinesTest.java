/*
 * Starts one server in a class-wide temporary home, runs the loads initial_crm, initial_erp and
 * delta_erp in that order, and shares that state with every test. The export test reads the CSV
 * files the export operations write under home/work, and the purge test reads the party instance
 * table by plain SQL so that deleted rows show up. The executor tests look at the finished tasks
 * of those three loads and switch the read/write mode back and forth. The last two tests feed
 * faked finished tasks to the task and event-handler data sources and read their "subtasks" rows
 * through the rows helper.
 */
package com.garnolor.nme.internal.engine.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.dqc.commons.security.BaseIdentity;
import com.garnolor.dqc.commons.sql.IConnection;
import com.garnolor.dqc.commons.sql.util.IDatabaseSupport;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.INmeEngine;
import com.garnolor.nme.core.INmeReadWriteModeSwitcher;
import com.garnolor.nme.core.INmeReadWriteModeSwitcher.ReadWriteMode;
import com.garnolor.nme.core.batch.INmeBatchExportDataProvider;
import com.garnolor.nme.core.events.INmeEventHandlerMonitoring;
import com.garnolor.nme.core.events.INmeEventHandlerMonitoring.INmeEventHandlerMonitor.INmeEventHandlerTask;
import com.garnolor.nme.core.events.INmeEventHandlerMonitoring.NmeEventHandlerTaskPublishAttempt;
import com.garnolor.nme.core.exec.INmeExecutor;
import com.garnolor.nme.core.exec.INmeTaskHandle;
import com.garnolor.nme.core.exec.INmeTaskProgressInfo;
import com.garnolor.nme.core.exec.NmeTaskProcessStatus;
import com.garnolor.nme.core.exec.NmeTaskResult;
import com.garnolor.nme.core.exec.NmeTaskResultCode;
import com.garnolor.nme.core.exec.NmeTaskSource;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.engine.batch.TaskEventHandlerInfoDataSource;
import com.garnolor.nme.engine.batch.TaskInfoDataSource;
import com.garnolor.nme.internal.engine.services.ServicesTestServer;
import com.garnolor.nme.util.Fakes;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Exports, the purge of deleted records and the executor (finished tasks, read/write mode) of the
 * example engine, behind the licence check, after the initial loads of crm and erp and erp's delta
 * (which deletes E2).
 */
class ExportAndRoutinesTest {

    /**
     * Static, so JUnit makes one folder for the whole class; both the server and lines() resolve
     * files against it.
     */
    @TempDir
    static Path home;

    static ServicesTestServer server;

    @BeforeAll
    static void start() throws Exception {
        server = new ServicesTestServer(home);
        // The order matters, because delta_erp deletes E2 from erp's initial records; the load
        // name is the assertion message.
        for (String load : new String[] {"initial_crm", "initial_erp", "delta_erp"}) {
            // run() waits on each handle, so a load starts only after the one before it has ended.
            assertEquals(NmeTaskProcessStatus.FINISHED_OK, run(server.getEngine().getBatchInterface().getLoadOperationByName(load)
                    .invoke(Collections.emptyMap(), source())), load);
        }
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    /**
     * Every task in this class is started as a command-line task under the admin identity.
     */
    static NmeTaskSource source() {
        return new NmeTaskSource(NmeTaskSource.COMMNAD_LINE, new BaseIdentity("admin", "admin"));
    }

    /**
     * Reads the status only after waitFor returns, so callers compare the status the task has
     * reached at that point.
     */
    static NmeTaskProcessStatus run(INmeTaskHandle h) throws Exception {
        h.waitFor();
        return h.getStatus();
    }

    /**
     * Export files are looked up in the work folder under home; a missing file makes readAllLines
     * throw and fails the test.
     */
    static List<String> lines(String file) throws Exception {
        return Files.readAllLines(home.resolve("work").resolve(file), StandardCharsets.UTF_8);
    }

    @Test
    void exportsWriteMastersInstancesAndTasks() throws Exception {
        // Both exports finish before any file is read, so the checks below do not depend on which
        // export writes which file.
        for (String export : new String[] {"export_party", "export_layers"}) {
            assertEquals(NmeTaskProcessStatus.FINISHED_OK, run(server.getEngine().getBatchInterface().getExportOperationByName(export)
                    .invoke(Collections.emptyMap(), source())), export);
        }
        List<String> masters = lines("party_export.csv");
        assertEquals("id,name,city,streets", masters.get(0));
        // The three lines are the header plus one row for each of the two active masters.
        assertEquals(3, masters.size(), masters.toString()); // ANN LEE and BOB MARSH; CID ROE lost its only instance and is inactive
        // Row of crm's source id C2, carrying the cleansed name.
        assertTrue(lines("crm_party_export.csv").stream().anyMatch(l -> l.startsWith("C2,BOB MARSH,")));
        // The line must match exactly: the task type id "batchLoad." plus the load name, then the
        // result.
        assertTrue(lines("tasks_export.csv").contains("batchLoad.delta_erp,OK"), lines("tasks_export.csv").toString());
    }

    @Test
    void purgeRemovesDeletedRecords() throws Exception {
        // E2, deleted by delta_erp, is still a row of the table before the purge.
        assertTrue(instanceSourceIds().contains("E2"));
        server.getEngine().getPurger().purge(Collections.emptySet());
        // After the purge only the four source ids of records that were not deleted remain, sorted
        // by the SQL order by.
        assertEquals(Arrays.asList("C1", "C2", "E1", "E3"), instanceSourceIds());
    }

    /** The source ids of the rows of the party instance table, deleted records included, sorted. */
    static List<String> instanceSourceIds() throws Exception {
        // Goes past the instance accessor straight to the table, so rows of deleted records are
        // listed too.
        return query(server, "select source_id from nme_party_i order by source_id");
    }

    /** The rows of an SQL query on the engine's database, columns joined by commas. */
    static List<String> query(ServicesTestServer server, String sql) throws Exception {
        // Takes a non-transactional connection of the "mdc" data source from the server's service
        // registry.
        IConnection c = server.getServerConfig().getServiceRegistry().findService(IDatabaseSupport.class)
                .getDataSourceByName("mdc").getNonTransactionalConnection();
        // The result set closes through try-with-resources, and the connection closes in the
        // finally block even when the query throws.
        try (ResultSet rs = c.prepareStatement(sql).executeQuery()) {
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                // JDBC columns start at 1, and a comma goes before every column but the first. A
                // null value is appended as "null", so the row (5, "Praha", 1) becomes
                // "5,Praha,1".
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.append(i > 1 ? "," : "").append(rs.getObject(i));
                }
                rows.add(row.toString());
            }
            return rows;
        } finally {
            c.close();
        }
    }

    @Test
    void executorKeepsFinishedTasksAndSwitchesMode() throws Exception {
        INmeExecutor executor = server.getEngine().getTaskExecutor();
        List<INmeTaskHandle> tasks = executor.getTasks(0, 100);
        // Counts only tasks that have finished; the three loads of start() give at least 3.
        assertTrue(executor.getFinishedTaskCount() >= 3);
        // The smallest task id belongs to the first task started, which is initial_crm from
        // start().
        INmeTaskHandle first = executor.getTaskById(tasks.stream().mapToLong(INmeTaskHandle::getId).min().getAsLong());
        assertEquals("batchLoad.initial_crm", first.getTypeId());
        assertEquals(NmeTaskProcessStatus.FINISHED_OK, first.getStatus());

        // the event handlers are stopped for RO and started again for RW; stopping the engine
        // right after that must not wait for a publisher that is still starting
        INmeReadWriteModeSwitcher switcher = server.getEngine().getReadWriteModeSwitcher();
        // The switch runs in the background, so each call is followed by polling until the mode is
        // reached.
        switcher.switchReadWriteMode(ReadWriteMode.RO);
        awaitMode(switcher, ReadWriteMode.RO);
        switcher.switchReadWriteMode(ReadWriteMode.RW);
        awaitMode(switcher, ReadWriteMode.RW);
    }

    /** Waits (at most 10 s) for the switch, which runs in the background, to reach the mode. */
    static void awaitMode(INmeReadWriteModeSwitcher switcher, ReadWriteMode mode) throws InterruptedException {
        // The mode is checked before each 100 ms sleep, so a mode already reached costs no wait.
        // After 100 rounds the assertion below fails if the mode is still different.
        for (int i = 0; i < 100 && switcher.getReadWriteMode() != mode; i++) {
            Thread.sleep(100);
        }
        assertEquals(mode, switcher.getReadWriteMode());
    }

    @Test
    void finishedTasksKeepTheirProgressTree() throws Exception {
        INmeDisposableIterable<INmeTaskHandle> finished = server.getEngine().getTaskExecutor().readAllFinishedTasks();
        try {
            INmeTaskHandle load = null;
            // Every finished task is scanned, and the last handle of type batchLoad.initial_crm is
            // kept.
            for (INmeTaskHandle h : finished) {
                if ("batchLoad.initial_crm".equals(h.getTypeId())) {
                    load = h;
                }
            }
            assertFalse(load.getProgressInfo().isEmpty());
        } finally {
            // The iterable of finished tasks is disposed even when an assertion fails.
            finished.dispose();
        }
    }

    /** The rows of a data source of the provider, which is disposed. */
    static List<Map<String, Object>> rows(INmeBatchExportDataProvider provider, String name) throws Exception {
        // Asks for the named data source with empty parameters and null for the last two
        // arguments; dispose runs even when the iteration throws.
        INmeDisposableIterable<Map<String, Object>> ds = provider.getDataSourceFor(name, Collections.emptyMap(), null, null);
        List<Map<String, Object>> rows = new ArrayList<>();
        try {
            ds.forEach(rows::add);
        } finally {
            ds.dispose();
        }
        return rows;
    }

    /** An iterable of the items, disposing nothing. */
    static <T> INmeDisposableIterable<T> iterable(List<T> items) {
        // Hands out a plain list wherever a disposable iterable is expected; dispose has nothing
        // to release.
        return new INmeDisposableIterable<T>() {
            @Override
            public Iterator<T> iterator() {
                return items.iterator();
            }

            @Override
            public void dispose() {
            }
        };
    }

    /** A progress entry without children. */
    static INmeTaskProgressInfo progress(String name) {
        return Fakes.of(INmeTaskProgressInfo.class, "getName", name, "getStartTimestamp", null, "getFinishTimestamp", null,
                "getDetail", "", "getVolumeMeasure", 0L, "getChildren", Collections.emptyList());
    }

    @Test
    void subtasksExportEndsAfterTheLastSubtask() throws Exception {
        // Task 1 has one progress entry and task 2 has none; the empty task comes last, so the
        // export has to end after task 1's subtask without adding a row.
        INmeTaskHandle withSubtask = Fakes.of(INmeTaskHandle.class, "getId", 1L, "getProgressInfo", List.of(progress("load")));
        INmeTaskHandle withoutSubtask = Fakes.of(INmeTaskHandle.class, "getId", 2L, "getProgressInfo", Collections.emptyList());
        INmeExecutor executor = Fakes.of(INmeExecutor.class, "readAllFinishedTasks", iterable(List.of(withSubtask, withoutSubtask)));
        // TaskInfoDataSource reaches the executor only through the context's component service,
        // which here is a faked engine.
        INmeConfigContext ctx = Fakes.of(INmeConfigContext.class, "getComponentService", Fakes.of(INmeEngine.class, "getTaskExecutor", executor));
        List<Map<String, Object>> rows = rows(new TaskInfoDataSource().createBatchInterface(null, ctx), "subtasks");
        assertEquals(1, rows.size(), rows.toString());
        assertEquals("load", rows.get(0).get("name"));
    }

    @Test
    void eventHandlerSubtasksExportEndsAfterTheLastSubtask() throws Exception {
        // The OK attempt's progress has one child, "publish", which is the single subtask row
        // expected.
        NmeEventHandlerTaskPublishAttempt attempt = new NmeEventHandlerTaskPublishAttempt(new NmeTaskResult(NmeTaskResultCode.OK, null),
                Fakes.of(INmeTaskProgressInfo.class, "getChildren", List.of(progress("publish"))));
        INmeEventHandlerTask withSubtask = Fakes.of(INmeEventHandlerTask.class, "getId", 1L, "getPublishAttempts", List.of(attempt));
        INmeEventHandlerTask withoutSubtask = Fakes.of(INmeEventHandlerTask.class, "getId", 2L, "getPublishAttempts", Collections.emptyList());
        INmeEventHandlerMonitoring monitoring = Fakes.of(INmeEventHandlerMonitoring.class, "readAllFinishedTasks",
                iterable(List.of(withSubtask, withoutSubtask)));
        INmeDataModel model = Fakes.of(INmeDataModel.class, "getEventHandlerMonitoring", monitoring);
        // This data source is built from the data model and gets null for the context, the other
        // way round from TaskInfoDataSource above.
        List<Map<String, Object>> rows = rows(new TaskEventHandlerInfoDataSource().createBatchInterface(model, null), "subtasks");
        assertEquals(1, rows.size(), rows.toString());
        assertEquals("publish", rows.get(0).get("name"));
    }
}
