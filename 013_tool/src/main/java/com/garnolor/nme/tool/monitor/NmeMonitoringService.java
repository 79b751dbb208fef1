/*
 * Runs a background thread that samples the current JVM's CPU, memory and temp-directory size
 * every interval seconds, appending semicolon-separated rows to a log file. The constructor opens
 * the log and builds the thread, start launches it, and stop wakes and joins it. Callers can
 * bracket a period with startInterval and stopInterval; while an interval is open, each sample is
 * also added to its stats. The locker object guards stopping and monitoredInterval and is also
 * what the thread waits on between samples.
 */
package com.garnolor.nme.tool.monitor;

import com.garnolor.dqc.commons.io.StreamUtils;
import com.garnolor.dqc.commons.util.ThreadSafeSimpleDateFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.util.Date;

public class NmeMonitoringService {

  private static final ThreadSafeSimpleDateFormat DATE_FORMAT = new ThreadSafeSimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  private final File logFile;
  private final File tmpDirectory;
  private final int interval;
  private final Thread loggingThread;
  private final Object locker = new Object();
  /**
   * Read and written only while holding locker, which makes the change visible to the thread
   * without volatile.
   */
  private boolean stopping = false;
  /**
   * At most one open interval at a time; while null, samples are only logged.
   */
  private NmeMonitoredInterval monitoredInterval = null;

  public NmeMonitoringService(final File logFile, final File tmpDirectory, final int interval) throws IOException {
    this.logFile = logFile;
    this.tmpDirectory = tmpDirectory;
    this.interval = interval;
    this.loggingThread = this.createLoggingThread();
  }

  /**
   * Opens the log for append with autoflush and wraps it in the sampling task; if that fails
   * before the thread is built, the stream is closed and the exception leaves the constructor.
   */
  private Thread createLoggingThread() throws IOException {
    Thread thread = null;
    PrintStream output = null;
    boolean ok = false;
    try {
      output = new PrintStream(new FileOutputStream(logFile, true), true, "UTF-8");
      thread = new Thread(new NmeMonitoringThread(output));
      thread.setName("nme-perf-monitor");
      ok = true;
    } finally {
      if (!ok) {
        StreamUtils.safeClose(output);
        output = null;
      }
    }
    return thread;
  }

  public void start() {
    this.loggingThread.start();
  }

  /**
   * Setting the flag and notifying under the lock means the thread either sees stopping before it
   * waits or is woken from the wait; join then returns after the thread has closed the log.
   */
  public void stop() throws Exception {
    synchronized (this.locker) {
      this.stopping = true;
      this.locker.notify();
    }
    this.loggingThread.join();
  }
  
  /**
   * Throws while an interval is open, so overlapping intervals are rejected.
   */
  public void startInterval(final String name) {
    synchronized (this.locker) {
      if (this.monitoredInterval != null)
        throw new IllegalArgumentException("There is already monitored interval, stop it first.");
      
      this.monitoredInterval = new NmeMonitoredInterval(name);
    }
  }
  
  /**
   * Detaches the interval under the lock so the thread adds no more samples, then sets its end
   * time outside the lock and hands it to the caller.
   */
  public NmeMonitoredInterval stopInterval() {
    NmeMonitoredInterval mi = null;
    synchronized (this.locker) {
      if (this.monitoredInterval == null)
        throw new IllegalArgumentException("There is no monitored interval.");
      mi = this.monitoredInterval;
      this.monitoredInterval = null;
    }
    mi.stop();
    return mi;
  }

  /**
   * Inner class, so it reads the service's tmpDirectory, interval, locker, stopping and
   * monitoredInterval directly.
   */
  private class NmeMonitoringThread implements Runnable {

    private final PrintStream output;

    public NmeMonitoringThread(PrintStream output) {
      this.output = output;
    }

    @Override
    public void run() {
      
      NmeMonitorFactory monitorFactory = new NmeMonitorFactory();
      // This JVM's own beans are used, so the figures describe the process running the service.
      NmeMonitorFactory.NmeCpuUsageMonitor cpuMonitor = monitorFactory.createCpuUsageMonitor(ManagementFactory.getOperatingSystemMXBean());
      NmeMonitorFactory.NmeMemoryMonitor memoryMonitor = monitorFactory.createMemoryMonitor(ManagementFactory.getMemoryMXBean());
      NmeMonitorFactory.INmeDirectorySizeMonitor tempMonitor = monitorFactory.createDirectorySizeMonitor(tmpDirectory);

      try {
        output.println("timestamp;cpuUsage;heapUsedBytes;nonHeapUsedBytes;tempSizeBytes");
        while (true) {
          long cpuUsage = cpuMonitor.getCpuUsage();
          long heapUsed = memoryMonitor.getHeapUsed();
          long nonHeapUsed = memoryMonitor.getNonHeapUsed();
          long tempFileSize = tempMonitor.getSize();
          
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
          // The row is written before taking the lock, so file I/O does not hold up startInterval,
          // stopInterval or stop.
          output.println(sb.toString());
          
          synchronized (locker) {
            if (monitoredInterval != null) {
              monitoredInterval.getCpuStats().addStep(cpuUsage);
              monitoredInterval.getHeapStats().addStep(heapUsed);
              monitoredInterval.getNonHeapStats().addStep(nonHeapUsed);
              monitoredInterval.getTempStats().addStep(tempFileSize);
            }
            
            // Checked after each sample, so a final row is written just before the thread exits.
            if (stopping) {
              break;
            }
            // woken early by stop()
            try {
              // An interrupt only cuts the wait short and sampling continues; for example, the
              // component's default of 60 waits 60000 ms.
              locker.wait(interval * 1000);
            } catch (InterruptedException ignored) {
            }
          }

        }
      } finally {
        // The thread owns the stream and closes it even when a sampler throws.
        StreamUtils.safeClose(output);
      }
    }

  }
}
