/*
 * Exposes this JVM's platform MBean server through an RMI JMX connector on a free loopback port.
 * It then runs the monitor with a 1-second interval and a temp folder holding a 2048-byte file.
 * Another thread creates the stop file after 500 ms, after which the test checks the CSV header,
 * exactly two data rows, and the final stats block. A second test checks that an interval of 0 is
 * rejected. The connector and the registry are torn down in a finally block.
 */
package com.garnolor.nme.tool.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.List;
import java.util.Map;

import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * NmeJmxMonitor against this JVM, exposed over JMX on a localhost port.
 */
class NmeJmxMonitorTest {

  @TempDir
  Path dir;

  @Test
  void writesRowsUntilStopFileAndFinalStats() throws Exception {
    // This factory binds server sockets to the loopback address only; both the registry and the
    // connector use it.
    RMIServerSocketFactory loopback = port -> new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
    int port;
    // Port 0 yields a free port; the socket is closed straight away so that the registry can bind
    // that port.
    try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
      port = s.getLocalPort();
    }
    Registry registry = LocateRegistry.createRegistry(port, null, loopback);
    // The URL names the jmxrmi entry in the registry at the chosen port.
    JMXConnectorServer server = JMXConnectorServerFactory.newJMXConnectorServer(
        new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + port + "/jmxrmi"),
        Map.of(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, loopback), ManagementFactory.getPlatformMBeanServer());
    server.start();
    try {
      Path temp = Files.createDirectory(dir.resolve("temp"));
      // 2048 bytes shows up as tempSizeBytes 2048 in each row and as 2.0 KB in the stats.
      Files.write(temp.resolve("a.tmp"), new byte[2048]);
      File log = dir.resolve("log.csv").toFile();
      File stop = dir.resolve("stop").toFile();
      // the stop file appears while the monitor sleeps after its first row
      Thread stopper = new Thread(() -> {
        try {
          Thread.sleep(500);
          stop.createNewFile();
        } catch (Exception e) {
          throw new IllegalStateException(e);
        }
      });
      stopper.start();

      // execute returns only after the monitor sees the stop file.
      new NmeJmxMonitor().execute(new String[] {"-port=" + port, "-interval=1", "-name=probe", "-logFile=" + log,
          "-stopFile=" + stop, "-temp=" + temp});
      // The join ensures the stopper thread has finished before the assertions run.
      stopper.join();

      List<String> lines = Files.readAllLines(log.toPath());
      assertEquals("timestamp;cpuUsage;heapUsedBytes;nonHeapUsedBytes;tempSizeBytes", lines.get(0));
      // The first row is a yyyy-MM-dd HH:mm:ss timestamp, three whole numbers, and the temp size.
      assertTrue(lines.get(1).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d;\\d+;\\d+;\\d+;2048"), lines.get(1));
      assertTrue(lines.get(2).endsWith(";2048"), lines.get(2));
      // The stats marker at index 3 means exactly two data rows were written, at indexes 1 and 2.
      assertEquals("--- final stats ---", lines.get(3));
      String stats = String.join("\n", lines.subList(4, lines.size()));
      assertTrue(stats.startsWith("Interval probe\nDuration:"), stats);
      // The file size stays constant, so min, avg and max are all 2048 bytes, shown as 2.0 KB.
      assertTrue(stats.endsWith("Temp Stats:\nmin: 2.0 KB, avg: 2.0 KB, max: 2.0 KB"), stats);
    } finally {
      server.stop();
      // Forced unexport releases the registry's port even if calls are still in progress.
      UnicastRemoteObject.unexportObject(registry, true);
    }
  }

  @Test
  void refusesNonPositiveInterval() {
    assertThrows(IllegalArgumentException.class,
        () -> new NmeJmxMonitor().execute(new String[] {"-interval=0", "-logFile=" + dir.resolve("x.csv")}));
  }

}
