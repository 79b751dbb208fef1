/*
 * Base for audit events. Each event captures its creation time, identity, correlation id and type,
 * taken either from the request info or from an earlier event. Fillers add named attributes
 * through setAttribute. asMap assembles DATE, USER, TYPE and ATTRIBUTES, and formatAsJson
 * serializes that map, returning fixed text instead of throwing when serialization fails.
 */
package com.garnolor.nme.engine.security.audit;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.dqc.commons.util.ListMap;
import com.garnolor.dqc.io.json.JsonBridge;
import com.garnolor.nme.core.security.INmeAuditEvent;
import com.garnolor.nme.core.security.INmeAuditEventFiller;
import com.garnolor.nme.core.security.INmeServiceRequestInfo;
import com.garnolor.nme.util.NmeLog;

import java.util.Date;
import java.util.Map;

public abstract class NmeAuditEventBase implements INmeAuditEvent, INmeAuditEventFiller.INmeFillableAuditEvent {
    private final Date date;

    private final IIdentity identity;

    private final Long correlationId;

    private final NmeAuditEventType type;

    /**
     * asMap puts this same map instance into its result, so attributes set later also show up in
     * maps returned earlier.
     */
    private final Map<String, Object> attributes = new ListMap<String, Object>();

    protected NmeAuditEventBase(INmeServiceRequestInfo requestInfo, NmeAuditEventType type) {
        this.date = new Date();
        this.identity = requestInfo.getIdentity();
        this.correlationId = requestInfo.getCorrelationId();
        this.type = type;
    }

    /**
     * Copies the source event's identity and correlation id, so a follow-up event lines up with
     * the event it stems from. Its date is its own construction time, not the source event's.
     */
    protected NmeAuditEventBase(INmeAuditEvent event, NmeAuditEventType type) {
        this.date = new Date();
        this.identity = event.getIdentity();
        this.correlationId = event.getCorrelationId();
        this.type = type;
    }


    @Override
    public void setAttribute(String name, Object attr) {
        // Setting a name that is already present replaces its earlier value.
        this.attributes.put(name, attr);
    }

    public Date getDate() {
        return date;
    }

    @Override
    public IIdentity getIdentity() {
        return identity;
    }

    @Override
    public Long getCorrelationId() {
        return correlationId;
    }

    @Override
    public NmeAuditEventType getType() {
        return type;
    }

    @Override
    public Map<String, Object> asMap() {
        Map<String, Object> map = new ListMap<String, Object>();
        map.put("DATE", date);
        // A missing identity is logged as the string "null", not left as a null value.
        map.put("USER", identity == null ? "null" : identity.getName());
        map.put("TYPE", type);
        map.put("ATTRIBUTES", attributes);
        return map;
    }

    @Override
    public String formatAsJson() {
        Map<String, Object> json = asMap();
        try {
            return JsonBridge.toString(json, false);
        } catch (RuntimeException e) {
            NmeLog.warn(this.getClass(), "Failed to serialize audit event", e);
            return "Exception during event serialization";
        }
    }

}
