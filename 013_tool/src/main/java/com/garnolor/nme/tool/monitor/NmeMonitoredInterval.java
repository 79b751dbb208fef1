/*
 * Collects statistics for one named measurement period. Four stats holders, for CPU, heap,
 * non-heap and temp-directory size, receive one value per sample from a monitoring loop. The start
 * time is taken at construction and the end time by stop(). toString renders the duration plus the
 * min, average and max of each series, with CPU in percent and the rest as sizes with units.
 */
package com.garnolor.nme.tool.monitor;

import com.garnolor.dqc.commons.util.HumanReadableUtils;
import com.garnolor.dqc.commons.util.TimeUtil;

public class NmeMonitoredInterval {
  
  private final String name;
  private long started;
  /**
   * Stays 0 until stop() runs, so stop() must come before toString for the duration to be right.
   */
  private long finished;
  private final NmeMonitoredStatsHolder cpuStats = new NmeMonitoredStatsHolder();
  private final NmeMonitoredStatsHolder heapStats = new NmeMonitoredStatsHolder();
  private final NmeMonitoredStatsHolder nonHeapStats = new NmeMonitoredStatsHolder();
  private final NmeMonitoredStatsHolder tempStats = new NmeMonitoredStatsHolder();
  
  public NmeMonitoredInterval(String name) {
    this.name = name;
    this.started = System.currentTimeMillis();
  }
  
  public void stop() {
    this.finished = System.currentTimeMillis();;
  }

  public String getName() {
    return name;
  }
  
  public NmeMonitoredStatsHolder getCpuStats() {
    return cpuStats;
  }

  public NmeMonitoredStatsHolder getHeapStats() {
    return heapStats;
  }

  public NmeMonitoredStatsHolder getNonHeapStats() {
    return nonHeapStats;
  }
  
  public NmeMonitoredStatsHolder getTempStats() {
    return tempStats;
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("Interval ").append(this.name).append("\n");
    // The duration is the difference of two currentTimeMillis readings, in milliseconds.
    sb.append("Duration:").append(TimeUtil.formatTime(finished - started));
    sb.append("\n");
    sb.append("CPU Stats:").append("\n");
    // The long cast truncates the average, so 12.8 prints as 12%.
    sb.append("min: ").append(cpuStats.getMin()).append("%, avg: ").append((long) cpuStats.getAverage()).append("%, max: ").append(cpuStats.getMax()).append("%");
    sb.append("\n");
    sb.append("Heap Stats:").append("\n");
    sb.append("min: ").append(HumanReadableUtils.getSizeWithUnits(heapStats.getMin()));
    // Averages are cast to whole bytes before formatting, dropping any fraction.
    sb.append(", avg: ").append(HumanReadableUtils.getSizeWithUnits((long) heapStats.getAverage()));
    sb.append(", max: ").append(HumanReadableUtils.getSizeWithUnits(heapStats.getMax()));
    sb.append("\n");
    sb.append("NonHeap Stats:").append("\n");
    sb.append("min: ").append(HumanReadableUtils.getSizeWithUnits(nonHeapStats.getMin()));
    sb.append(", avg: ").append(HumanReadableUtils.getSizeWithUnits((long) nonHeapStats.getAverage()));
    sb.append(", max: ").append(HumanReadableUtils.getSizeWithUnits(nonHeapStats.getMax()));
    sb.append("\n");
    sb.append("Temp Stats:").append("\n");
    sb.append("min: ").append(HumanReadableUtils.getSizeWithUnits(tempStats.getMin()));
    sb.append(", avg: ").append(HumanReadableUtils.getSizeWithUnits((long) tempStats.getAverage()));
    sb.append(", max: ").append(HumanReadableUtils.getSizeWithUnits(tempStats.getMax()));
    return sb.toString();
  }

}
