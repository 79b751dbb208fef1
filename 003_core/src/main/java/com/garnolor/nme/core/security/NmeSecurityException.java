/*
 * Security failure that keeps the audit event describing the refused action.
 */
package com.garnolor.nme.core.security;

import com.garnolor.nme.core.NmeException;

import java.text.MessageFormat;

public class NmeSecurityException extends NmeException {

  private static final long serialVersionUID = -8083817879342553636L;

  private final INmeAuditEvent event;

  public NmeSecurityException(INmeAuditEvent event) {
    // The message is built from the event type and identity name, so neither the event nor its
    // identity may be null.
    super(MessageFormat.format("Unauthorized attempt to {0} by {1}", event.getType(), event.getIdentity().getName()));
    this.event = event;
  }

  public INmeAuditEvent getEvent() {
    return event;
  }
}
