/*
 * Command-line monitor that samples CPU, heap, non-heap and optionally a directory's total file
 * size from a remote JVM over JMX, appending one semicolon-separated row per sample to a log file.
 * execute parses options into NmeJmxMonitorOptionsBean and validates the interval, log file and
 * temp directory. It then builds platform MXBean proxies on the remote connection and hands them
 * to NmeMonitorFactory for sampling. Each sample also feeds an NmeMonitoredInterval, whose summary
 * is appended to the log when the loop ends, whether through the stop file or an error.
 */
package com.garnolor.nme.tool.monitor;

import com.garnolor.dqc.commons.getopt.Getopt;
import com.garnolor.dqc.commons.getopt.GetoptException;
import com.garnolor.dqc.commons.getopt.OptionName;
import com.garnolor.dqc.commons.io.StreamUtils;
import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class NmeJmxMonitor {
  
  private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  public static void main(String[] args) throws Exception {
    NmeJmxMonitor monitor = new NmeJmxMonitor();
    monitor.execute(args);
  }
  
  public void execute(String[] args) throws Exception {
    
    NmeJmxMonitorOptionsBean options = new NmeJmxMonitorOptionsBean();
    String[] cmds = null;
    try {
      // Any arguments returned here are not options, and their presence only prints usage and
      // returns without monitoring.
      cmds = Getopt.getopt(args, options);
    } catch (GetoptException e) {
      // Usage is printed before rethrowing, so the caller still gets the failure.
      printUsage("invalid syntax");
      throw e;
    } catch (Exception e) {
      printUsage(e.getMessage());
      throw e;
    }
    if (cmds != null && cmds.length > 0) {
      printUsage(null);
      return;
    }
    
    // The interval is in seconds, since it is multiplied by 1000 for the sleep.
    if (options.getInterval() < 1) {
      throw new IllegalArgumentException("Interval must be positive");
    }
    
    File logFileFile = new File(options.getLogFile());
    
    try {
      // createNewFile leaves an existing file alone, so an earlier log is kept and appended to;
      // only an I/O failure is reported here.
      logFileFile.createNewFile();
    } catch (Exception e) {
      throw new IllegalArgumentException("Cannot create log file " + logFileFile.getAbsolutePath(), e);
    }
    
    // Catches a path that exists as a directory or is read-only, which createNewFile does not
    // report.
    if (!logFileFile.isFile() || !logFileFile.canWrite()) {
      throw new IllegalArgumentException("Cannot write to log file " + logFileFile.getAbsolutePath());
    }
    
    File tempDirectory = null;
    // The temp directory is optional; without it the factory returns a monitor that always reports
    // 0 bytes.
    if (options.getTempDirectory() != null) {
      tempDirectory = new File(options.getTempDirectory());
      if (!tempDirectory.isDirectory() || !tempDirectory.canRead()) {
        throw new IllegalArgumentException("Cannot access " + tempDirectory.getAbsolutePath() + " for calculating temporary file sizes");
      }
    }

    // Host and port are pasted into the RMI connector URL as given, without parsing.
    JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + options.getHost() + ":" + options.getPort() + "/jmxrmi");

    JMXConnector jmxConnector = JMXConnectorFactory.connect(url);

    MBeanServerConnection jmxConnection = jmxConnector.getMBeanServerConnection();

    // The com.sun OperatingSystemMXBean proxy is needed because NmeCpuUsageMonitor casts to that
    // type to read process CPU time.
    OperatingSystemMXBean osBeanProxy = ManagementFactory.getPlatformMXBean(jmxConnection,
        OperatingSystemMXBean.class);

    MemoryMXBean memoryBeanProxy = ManagementFactory.newPlatformMXBeanProxy(jmxConnection,
        ManagementFactory.MEMORY_MXBEAN_NAME, MemoryMXBean.class);
    
    NmeMonitorFactory monitorFactory = new NmeMonitorFactory();
    NmeMonitorFactory.NmeCpuUsageMonitor cpuMonitor = monitorFactory.createCpuUsageMonitor(osBeanProxy);
    NmeMonitorFactory.NmeMemoryMonitor memoryMonitor = monitorFactory.createMemoryMonitor(memoryBeanProxy);
    NmeMonitorFactory.INmeDirectorySizeMonitor tempMonitor = monitorFactory.createDirectorySizeMonitor(tempDirectory);
    
    // The interval's start time is taken here, after connecting, so the reported duration covers
    // only the sampling.
    NmeMonitoredInterval monitoredInterval = new NmeMonitoredInterval(options.getName());

    File stopFile = new File(options.getStopFile());

    // Opened for append with autoflush, so each row reaches the file as soon as it is printed.
    PrintStream output = new PrintStream(new FileOutputStream(options.getLogFile(), true), true, "UTF-8");

    try {
      // The header is written on every run, so an appended log holds one header per run.
      output.println("timestamp;cpuUsage;heapUsedBytes;nonHeapUsedBytes;tempSizeBytes");
      System.out.println("Monitoring...");
      System.out.println("Waiting for stop file " + stopFile.getAbsolutePath());
      while (true) {
        // The first CPU figure covers only the short time since cpuMonitor was created.
        long cpuUsage = cpuMonitor.getCpuUsage();
        long heapUsed = memoryMonitor.getHeapUsed();
        long nonHeapUsed = memoryMonitor.getNonHeapUsed();
        long tempFileSize = tempMonitor.getSize();
        
        monitoredInterval.getCpuStats().addStep(cpuUsage);
        monitoredInterval.getHeapStats().addStep(heapUsed);
        monitoredInterval.getNonHeapStats().addStep(nonHeapUsed);
        monitoredInterval.getTempStats().addStep(tempFileSize);

        StringBuilder sb = new StringBuilder();
        sb.append(DATE_FORMAT.format(new Date()));
        sb.append(";");
        sb.append(cpuUsage);
        sb.append(";");
        sb.append(heapUsed);
        sb.append(";");
        sb.append(nonHeapUsed);
        sb.append(";");
        sb.append(tempFileSize);
        output.println(sb.toString());

        // Checked after the row is written, so at least one sample is always logged; the file is
        // not deleted, so a leftover stop file ends the next run after its first sample.
        if (stopFile.exists()) {
          break;
        }

        // For example, the default interval of 10 pauses 10000 ms between samples.
        Thread.sleep(options.getInterval() * 1000);

      }
    } catch (Throwable t) {
      // Any failure, such as a lost JMX connection, is written into the same log between markers
      // and does not propagate.
      output.println("--- error ---");
      t.printStackTrace(output);
      output.println("--- error end ---");
    } finally {
      // stop sets the end time that toString uses for the duration, so it must come before
      // printing.
      monitoredInterval.stop();
      output.println("--- final stats ---");
      output.println(monitoredInterval);
      StreamUtils.safeClose(output);
    }
  }

  public static class NmeJmxMonitorOptionsBean {
    
    private String name = "noname";
    private String host = "localhost";
    /**
     * Kept as text because it is only concatenated into the JMX URL.
     */
    private String port = "9010";
    private int interval = 10;
    private String logFile = "nme_jmx_monitor_log.csv";
    private String tempDirectory = null;
    private String stopFile = "nme_jmx_monitor_stop";
    
    @OptionName("name")
    public String getName() {
      return name;
    }

    public void setName(final String name) {
      this.name = name;
    }

    @OptionName("host")
    public String getHost() {
      return host;
    }

    public void setHost(final String host) {
      this.host = host;
    }

    @OptionName("port")
    public String getPort() {
      return port;
    }

    public void setPort(final String port) {
      this.port = port;
    }

    @OptionName("interval")
    public int getInterval() {
      return interval;
    }

    public void setInterval(final int interval) {
      this.interval = interval;
    }

    @OptionName("logFile")
    public String getLogFile() {
      return logFile;
    }

    public void setLogFile(final String logFile) {
      this.logFile = logFile;
    }
    
    @OptionName("temp")
    public String getTempDirectory() {
      return tempDirectory;
    }

    public void setTempDirectory(final String tempDirectory) {
      this.tempDirectory = tempDirectory;
    }

    @OptionName("stopFile")
    public String getStopFile() {
      return stopFile;
    }

    public void setStopFile(final String stopFile) {
      this.stopFile = stopFile;
    }
    
  }

  /**
   * With a null description only the syntax lines are printed.
   */
  private static void printUsage(final String problemDescription) {
    if (problemDescription != null) {
      System.out.println("ERROR: " + problemDescription);
    }
    System.out.println("\n Usage syntax:");
    System.out.println(NmeJmxMonitor.class.getName() + " -host=<host> -port=<port>");
    System.out.println("all options: host, port, interval, logFile, name, stopFile, temp");
  }

}
