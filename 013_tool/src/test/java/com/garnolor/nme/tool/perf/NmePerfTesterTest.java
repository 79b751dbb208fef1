package com.garnolor.nme.tool.perf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.dqc.commons.sql.PooledDataSource;
import com.garnolor.nme.tool.perf.db.NmePerfTestDbTable;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * NmePerfTester with no data source, and with a PostgreSQL data source: the server is the one
 * that .ci/run starts (its URL in NME_TEST_PG_URL), else one that this test starts with the same
 * script, .ci/postgres.
 */
class NmePerfTesterTest {

  private static Path pgDir;
  private static String pgUrl;

  @TempDir
  Path dir;

  @BeforeAll
  static void postgres() throws Exception {
    // When the variable is set, pgDir stays null, so stopPostgres leaves that server running.
    pgUrl = System.getenv("NME_TEST_PG_URL");
    if (pgUrl == null) {
      pgDir = Files.createTempDirectory("nme-pg");
      // The script prints the JDBC URL on stdout.
      pgUrl = script("start").trim();
    }
  }

  @AfterAll
  static void stopPostgres() throws Exception {
    if (pgDir != null) {
      script("stop");
    }
  }

  private static String script(String command) throws Exception {
    // Stderr goes to the test's own output, so only stdout forms the URL.
    Process p = new ProcessBuilder("bash", new File(".ci/postgres").getAbsolutePath(), command, pgDir.toString())
        .redirectError(ProcessBuilder.Redirect.INHERIT).start();
    // Read before waitFor so the script never blocks on a full pipe.
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertTrue(p.waitFor(120, TimeUnit.SECONDS) && p.exitValue() == 0, ".ci/postgres " + command + " failed");
    return out;
  }

  private String run(String runtimeXml, String... options) throws Exception {
    Path config = dir.resolve("runtime.xml");
    Files.writeString(config, "<runtimeConfiguration><dataSources>" + runtimeXml + "</dataSources></runtimeConfiguration>");
    Path log = dir.resolve("perf.log");
    // The old log is deleted, so the returned text comes only from this run.
    Files.deleteIfExists(log);
    // Three fixed options first, then the options of the test.
    String[] args = new String[options.length + 3];
    args[0] = "-runtimeConfig=" + config;
    args[1] = "-logFile=" + log;
    args[2] = "-tmpDirectory=" + dir;
    System.arraycopy(options, 0, args, 3, options.length);
    new NmePerfTester().execute(args);
    return Files.readString(log);
  }

  @Test
  void withoutDataSourceTestsFilesOnly() throws Exception {
    String log = run("", "-recordCount=2");

    assertTrue(log.contains(" === Database Info ===\nNo dataSources found.\n"), log);
    assertTrue(log.contains("\ngenerateData;"), log);
    // The third field is the record count, 2.
    assertTrue(log.matches("(?s).*\nappServer Java/NME readWrite;\\d+;2;\\d+;\\d+;\\d+\n.*"), log);
    assertFalse(log.contains("database ("), log);
    assertTrue(log.contains("Completed successfully."), log);
  }

  @Test
  void writesCopiesAndScansPostgresTable() throws Exception {
    // & becomes &amp; because the URL sits in an XML attribute.
    String log = run("<dataSource name=\"pg\" url=\"" + pgUrl.replace("&", "&amp;") + "\"/>",
        "-recordCount=250", "-batchSize=20", "-commitSize=100", "-insertParallelism=2", "-dropTable=false");

    assertTrue(log.contains(" DB.name: PostgreSQL"), log);
    assertTrue(log.matches("(?s).*\ndatabase \\(pg\\) insert;\\d+;250;\\d+;.*"), log);
    assertTrue(log.contains("\ndatabase (pg) CTAS (create table MDC_PERF_TEST_CP as select * from MDC_PERF_TEST f);"), log);
    assertTrue(log.contains("\ndatabase (pg) FTS (select count(1) from MDC_PERF_TEST_CP f);"), log);
    assertTrue(log.contains("Completed successfully."), log);
    try (Connection c = DriverManager.getConnection(pgUrl); Statement st = c.createStatement()) {
      for (String table : new String[] {"MDC_PERF_TEST", "MDC_PERF_TEST_CP"}) {
        // Equal count and distinct count mean the two parallel inserters wrote no id twice.
        try (ResultSet rs = st.executeQuery("select count(*), count(distinct id) from " + table)) {
          rs.next();
          assertEquals(250, rs.getInt(1), table);
          assertEquals(250, rs.getInt(2), table);
        }
      }
    }

    // a second run overwrites the tables it left, then drops them
    log = run("<dataSource name=\"pg\" url=\"" + pgUrl.replace("&", "&amp;") + "\"/>", "-recordCount=10");
    assertTrue(log.contains("Completed successfully."), log);
    try (Connection c = DriverManager.getConnection(pgUrl);
        ResultSet rs = c.getMetaData().getTables(null, null, "mdc_perf_test%", null)) {
      assertFalse(rs.next());
    }
  }

  @Test
  void writerCloseFailsWhenARowIsNotWritten() throws Exception {
    PooledDataSource ds = new PooledDataSource("pg", pgUrl, null, null);
    NmePerfTestRecordType type = NmePerfTestRecordType.getStandard();
    NmePerfTestDbTable table = NmePerfTestDbTable.create(ds, "MDC_PERF_FAIL", type, true);
    try {
      NmePerfTestDbTable.INmePerfTestDbWriter writer = table.createWriter(10, 10, 2);
      Object[] row = new Object[type.getColumns().size()];
      row[0] = 1L;
      // src_gender holds at most 20 characters
      row[type.getColumns().stream().map(NmePerfTestRecordType.NmePerfTestColumn::getName).collect(Collectors.toList()).indexOf("src_gender")] = "x".repeat(21);
      writer.insert(row);
      assertThrows(RuntimeException.class, writer::close);
    } finally {
      table.drop();
      ds.close();
    }
  }

}
