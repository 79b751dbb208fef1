/*
 * Describes one audited action: when it happened, who did it, which kind of action it was and its
 * correlation id, readable as a map or as JSON.
 */
package com.garnolor.nme.core.security;

import com.garnolor.dqc.commons.security.IIdentity;

import java.util.Date;
import java.util.Map;

public interface INmeAuditEvent {

  public enum NmeAuditEventType {
    CALL_SERVICE, RUN_BATCH, READ_TYPE, READ_RECORD, WRITE_TYPE, WRITE_RECORD, UNAUTHORIZED
  }

  Date getDate();

  IIdentity getIdentity();

  Long getCorrelationId();

  NmeAuditEventType getType();

  Map<String, Object> asMap();

  String formatAsJson();
}
