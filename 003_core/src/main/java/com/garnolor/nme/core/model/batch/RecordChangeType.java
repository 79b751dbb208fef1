/*
 * Lists the kinds of change that can be recorded for a processed record, with NONE among them.
 */
package com.garnolor.nme.core.model.batch;

public enum RecordChangeType {
  INSERT, UPDATE, DELETE, NONE, PURGE
}
