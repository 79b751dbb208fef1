package com.garnolor.nme.tool.monitor;

/**
 * Keeps min, max and average of the values sampled for one metric; before the first step all
 * three are 0.
 */
public class NmeMonitoredStatsHolder {

  private long min = 0;
  private long max = 0;
  private long sum = 0;
  private long count = 0;

  public void addStep(long value) {
    // When count is 0 the first value becomes both min and max, whether it is above or below the
    // starting 0.
    if (count == 0 || value < min) {
      min = value;
    }
    if (count == 0 || value > max) {
      max = value;
    }
    sum += value;
    count++;
  }

  public long getMin() {
    return min;
  }

  public long getMax() {
    return max;
  }

  public double getAverage() {
    // Division in double, so steps 3 and 4 average 3.5 rather than 3; with no steps the result is
    // 0.
    return count == 0 ? 0 : sum / (double) count;
  }

}
