package com.garnolor.nme.core.plugin.history;

import com.garnolor.nme.core.model.INmeOriginId;

import java.util.Date;

/**
 * Instance record as it is written in the history.
 */
public interface INmeHistoryInstanceRecord {

  /**
   * Unlike the master record, this record also exposes origin and source timestamp.
   */
  long getId();

  Date getValidFrom();

  Date getValidTo();

  boolean isActive();

  INmeOriginId getOrigin();

  Date getSourceTimestamp();

  Object getValue(String columnName);
}
