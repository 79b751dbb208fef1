package com.garnolor.nme.core.plugin.history;

import java.util.Date;

/**
 * Master record as it is written in the history.
 */
public interface INmeHistoryMasterRecord {

  /**
   * Master history record holding validity interval, active flag and column values.
   */
  long getId();

  Date getValidFrom();

  Date getValidTo();

  boolean isActive();

  Object getValue(String columnName);
}
