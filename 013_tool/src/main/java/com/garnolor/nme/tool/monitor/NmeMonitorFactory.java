/*
 * Builds the samplers that both the JMX monitor and the in-process monitoring service poll: CPU
 * usage from an OperatingSystemMXBean, heap and non-heap use from a MemoryMXBean, and the total
 * size of a directory's files. Each sampler reads its source on every call. Only the CPU monitor
 * keeps state between calls.
 */
package com.garnolor.nme.tool.monitor;

import java.io.File;
import java.lang.management.MemoryMXBean;
import java.lang.management.OperatingSystemMXBean;

public class NmeMonitorFactory {

  public NmeCpuUsageMonitor createCpuUsageMonitor(OperatingSystemMXBean osBean) {
    return new NmeCpuUsageMonitor(osBean);
  }

  public static class NmeCpuUsageMonitor {

    private final com.sun.management.OperatingSystemMXBean osSunBean;
    private long lastTime;
    private long lastValue;

    private NmeCpuUsageMonitor(OperatingSystemMXBean osBean) {
      // The cast requires the com.sun subtype, which gives process CPU time in nanoseconds; taking
      // a first reading here gives the first getCpuUsage call a baseline.
      this.osSunBean = (com.sun.management.OperatingSystemMXBean) osBean;
      this.lastTime = System.nanoTime();
      this.lastValue = osSunBean.getProcessCpuTime();
    }

    /**
     * Each call moves the baseline, so each result covers only the gap since the previous call;
     * for example, 250 ms of CPU over 1000 ms of wall time returns 25, and several busy cores can
     * push it above 100.
     */
    public long getCpuUsage() {

      long timeNow = System.nanoTime();
      long valueNow = osSunBean.getProcessCpuTime();

      long elapsedCpuTime = valueNow - lastValue;
      long elapsedTime = timeNow - lastTime;

      lastTime = timeNow;
      lastValue = valueNow;

      // process CPU time as a percentage of the wall-clock time since the previous call
      return Math.round(elapsedCpuTime * 100 / (double) elapsedTime);
    }

  }
  
  public NmeMemoryMonitor createMemoryMonitor(MemoryMXBean memoryBean) {
    return new NmeMemoryMonitor(memoryBean);
  }
  
  public static class NmeMemoryMonitor {

    private final MemoryMXBean memoryBean;

    private NmeMemoryMonitor(MemoryMXBean memoryBean) {
      this.memoryBean = memoryBean;
    }

    public long getHeapUsed() {
      // Used bytes at the moment of the call; committed and max sizes are not reported.
      return memoryBean.getHeapMemoryUsage().getUsed();
    }

    public long getNonHeapUsed() {
      return memoryBean.getNonHeapMemoryUsage().getUsed();
    }

  }
  
  public interface INmeDirectorySizeMonitor {
    
    long getSize();
    
  }

  public INmeDirectorySizeMonitor createDirectorySizeMonitor(File directory) {
    // A null directory gives a monitor that always returns 0, so the temp column and stats are
    // still filled when no directory is set.
    if (directory != null)
      return new NmeDirectorySizeMonitor(directory);
    else
      return () -> {return 0;};
  }

  public static class NmeDirectorySizeMonitor implements INmeDirectorySizeMonitor {

    private final File directory;

    private NmeDirectorySizeMonitor(final File directory) {
      this.directory = directory;
    }

    @Override
    public long getSize() {
      long size = 0;
      // Only direct children that are regular files count, and subdirectories are not descended
      // into; for example, files of 100 and 50 bytes plus a subdirectory give 150.
      for (File f : directory.listFiles()) {
        if (f.isFile())
          size += f.length();
      }
      return size;
    }

  }
  
}
