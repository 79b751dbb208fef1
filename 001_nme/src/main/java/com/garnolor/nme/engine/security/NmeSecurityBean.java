/*
 * Holds the security settings as mutable bean properties: an audit section and an authorization
 * configuration. The nested audit bean groups three arrays: writer configurations, event filters,
 * and fillers that add extra attributes to each event. The getters hand back the stored arrays and
 * objects themselves.
 */
package com.garnolor.nme.engine.security;

import com.garnolor.nme.core.security.INmeAuditEventFiller;
import com.garnolor.nme.core.security.INmeAuditFilterConfig;
import com.garnolor.nme.core.security.INmeAuditWriterConfig;
import com.garnolor.nme.core.security.INmeAuthorizationConfig;

public class NmeSecurityBean {
    private NmeAuditBean audit;

    /**
     * Stays null until setAuthorization is called.
     */
    private INmeAuthorizationConfig authorization;

    public NmeAuditBean getAudit() {
        return audit;
    }

    public void setAudit(NmeAuditBean audit) {
        this.audit = audit;
    }

    public INmeAuthorizationConfig getAuthorization() {
        return authorization;
    }

    public void setAuthorization(INmeAuthorizationConfig authorization) {
        this.authorization = authorization;
    }

    /**
     * Its arrays start empty, so code that loops over them finds nothing rather than null, unless
     * a setter is passed null.
     */
    public static class NmeAuditBean {
        private INmeAuditWriterConfig[] writers = new INmeAuditWriterConfig[0];

        private INmeAuditFilterConfig[] eventFilters = new INmeAuditFilterConfig[0];

        /**
         * These fillers let events carry extra attributes, such as the request headers that
         * HttpHeaders copies.
         */
        private INmeAuditEventFiller[] additionalAttributes = new INmeAuditEventFiller[0];

        public INmeAuditWriterConfig[] getWriters() {
            return writers;
        }

        public void setWriters(INmeAuditWriterConfig[] writers) {
            this.writers = writers;
        }

        public INmeAuditFilterConfig[] getEventFilters() {
            return eventFilters;
        }

        public void setEventFilters(INmeAuditFilterConfig[] eventFilters) {
            this.eventFilters = eventFilters;
        }

        public INmeAuditEventFiller[] getAdditionalAttributes() {
            return additionalAttributes;
        }

        public void setAdditionalAttributes(INmeAuditEventFiller[] additionalAttributes) {
            this.additionalAttributes = additionalAttributes;
        }
    }
}
