/*
 * Common contract for record change events: event type, record id, entity, metadata, new and old
 * column values, and status flags.
 */
package com.garnolor.nme.core.events;

import com.garnolor.nme.core.mda.api.IMdmRecord;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.INmeRecordMetadata;

public interface INmeRecordEventBase {
  INmeRecordMetadata getRecordMetadata();

  NmeEventType getEventType();
  long getRecordId();

  INmeEntityBase getEntity();

  Object getValue(String vertexColumnName);
  /**
   * Both value getters key columns by vertex column name, so a change is read as getOldValue
   * versus getValue.
   */
  Object getOldValue(String vertexColumnName);

  boolean isActive();
  boolean isDeleted();
  boolean wasActive();
  boolean isPurge();
  boolean isUndelete();

  /**
   * Throws UnsupportedOperationException by default, so only implementations that override it can
   * return an IMdmRecord.
   */
  default IMdmRecord getMdmRecord() {
    throw new UnsupportedOperationException();
  }
}
