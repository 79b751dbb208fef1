// Stand-in for the host's TimeUtil: a duration in milliseconds as a short text, e.g. 450 ->
// "450ms", 3723456 -> "1h 2m 3.456s"; a negative duration keeps its sign.
package com.garnolor.dqc.commons.util;

import java.util.Locale;

public final class TimeUtil {

  private TimeUtil() {
  }

  public static String formatTime(long ms) {
    if (ms < 0) {
      return "-" + formatTime(-ms);
    }
    if (ms < 1000) {
      return ms + "ms";
    }
    long hours = ms / 3600000;
    long minutes = ms / 60000 % 60;
    String seconds = String.format(Locale.ROOT, "%d.%03ds", ms / 1000 % 60, ms % 1000);
    if (hours > 0) {
      return hours + "h " + minutes + "m " + seconds;
    }
    return minutes > 0 ? minutes + "m " + seconds : seconds;
  }

}
