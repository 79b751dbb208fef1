/*
 * Writes a server.xml that declares the monitoring component with a log file, a temp directory and
 * a 1-second interval, then runs it through a ServerLauncher in the temp home. One test runs for
 * about 1.5 seconds and expects a header plus at least two rows, each showing 1024 bytes. The
 * other points the temp directory at a missing folder and expects start to fail with an
 * IllegalArgumentException that names the resolved path.
 */
package com.garnolor.nme.tool.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.server.ServerLauncher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * NmeMonitoringComponent configured in a server.xml and run by the server launcher.
 */
class NmeMonitoringComponentTest {

  @TempDir
  Path home;

  /**
   * The tmpDirectory value is written as given, and the check on the error message shows that it
   * resolves against home.
   */
  private ServerLauncher server(String tmpDirectory) throws Exception {
    Path xml = home.resolve("server.xml");
    Files.writeString(xml, "<server><components><component name=\"monitor\" class=\"" + NmeMonitoringComponent.class.getName()
        + "\"><properties><logFile>monitor.csv</logFile><tmpDirectory>" + tmpDirectory + "</tmpDirectory>"
        + "<interval>1</interval></properties></component></components></server>");
    return new ServerLauncher(xml.toFile());
  }

  @Test
  void writesCsvWhileServerRuns() throws Exception {
    Files.write(Files.createDirectory(home.resolve("tmp")).resolve("a.tmp"), new byte[1024]);
    ServerLauncher server = server("tmp");
    server.start();
    // With a 1-second interval, 1.5 seconds must yield at least two rows, that is, at least three
    // lines counting the header.
    Thread.sleep(1500);
    server.stop();

    List<String> lines = Files.readAllLines(home.resolve("monitor.csv"));
    assertEquals("timestamp;cpuUsage;heapUsedBytes;nonHeapUsedBytes;tempSizeBytes", lines.get(0));
    assertTrue(lines.size() >= 3, lines.toString());
    for (String row : lines.subList(1, lines.size())) {
      assertTrue(row.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d;\\d+;\\d+;\\d+;1024"), row);
    }
  }

  @Test
  void refusesToStartWithoutTempDirectory() throws Exception {
    ServerLauncher server = server("missing");
    IllegalArgumentException e = assertThrows(IllegalArgumentException.class, server::start);
    // stop is called even after the failed start, so anything that did start gets shut down.
    server.stop();
    assertTrue(e.getMessage().startsWith("Cannot access " + home.resolve("missing")), e.getMessage());
  }

}
