// Stand-in for the host's HumanReadableUtils: a byte count as a short text with a binary unit
// (B, KB, MB, GB, TB), e.g. 1536 -> "1.5 KB".
package com.garnolor.dqc.commons.util;

import java.util.Locale;

public final class HumanReadableUtils {

  private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB", "PB", "EB"};

  private HumanReadableUtils() {
  }

  public static String getSizeWithUnits(long bytes) {
    if (Math.abs(bytes) < 1024) {
      return bytes + " B";
    }
    double value = bytes;
    int unit = 0;
    while (Math.abs(value) >= 1024 && unit < UNITS.length - 1) {
      value /= 1024;
      unit++;
    }
    return String.format(Locale.ROOT, "%.1f %s", value, UNITS[unit]);
  }

}
