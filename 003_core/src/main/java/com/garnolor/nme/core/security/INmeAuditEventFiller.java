package com.garnolor.nme.core.security;

/**
 * Filler of custom values in {@link INmeAuditEvent}.
 */
public interface INmeAuditEventFiller {

  /**
   * Audit event that can be filled with custom data.
   */
  interface INmeFillableAuditEvent {

    /**
     * Fill custom attribute in audit event.
     * 
     * @param key attribute name
     * @param value attribute value
     */
    void setAttribute(String key, Object value);
  }

  /**
   * Fill custom attributes in event based on request info.
   *
   * @param event audit event to be filled
   * @param requestInfo request information
   */
  void fill(INmeFillableAuditEvent event, INmeServiceRequestInfo requestInfo);
}
