// Stand-in for the host's ThreadSafeSimpleDateFormat: a SimpleDateFormat pattern usable from many
// threads (one SimpleDateFormat per thread).
package com.garnolor.dqc.commons.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ThreadSafeSimpleDateFormat {

  private final ThreadLocal<SimpleDateFormat> format;

  public ThreadSafeSimpleDateFormat(String pattern) {
    new SimpleDateFormat(pattern); // a bad pattern fails here, not in the first format call
    this.format = ThreadLocal.withInitial(() -> new SimpleDateFormat(pattern));
  }

  public String format(Date date) {
    return format.get().format(date);
  }

  public Date parse(String text) throws ParseException {
    return format.get().parse(text);
  }

}
