/*
 * Copies the configured HTTP request headers into an audit event. fill looks up each configured
 * name on the request info and gathers the name-value pairs in a map. It stores that map on the
 * event as the single attribute HTTP_HEADERS.
 */
package com.garnolor.nme.engine.security.audit;

import com.garnolor.dqc.commons.util.ListMap;
import com.garnolor.nme.core.security.INmeAuditEventFiller;
import com.garnolor.nme.core.security.INmeServiceRequestInfo;

import java.util.Map;

public class HttpHeaders implements INmeAuditEventFiller {

    private NmeAuditAdditionalHttpHeader[] headers;

    @Override
    public void fill(INmeAuditEventFiller.INmeFillableAuditEvent event, INmeServiceRequestInfo requestInfo) {
        Map<String, String> auditHeaders = new ListMap<String, String>();
        // setHeaders must have been called before fill, because the array has no default and is
        // iterated directly.
        for (NmeAuditAdditionalHttpHeader header : this.headers) {
            String value = requestInfo.getHeader(header.getName());
            // When a name is configured twice, the later put replaces the earlier entry, so the
            // header appears once.
            auditHeaders.put(header.getName(), value);
        }
        event.setAttribute("HTTP_HEADERS", auditHeaders);
    }

    public NmeAuditAdditionalHttpHeader[] getHeaders() {
        return headers;
    }

    public void setHeaders(NmeAuditAdditionalHttpHeader[] headers) {
        this.headers = headers;
    }

    public static class NmeAuditAdditionalHttpHeader {
        private String name;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
