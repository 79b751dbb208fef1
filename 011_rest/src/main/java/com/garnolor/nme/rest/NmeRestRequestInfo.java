/*
 * Carries the caller's identity into engine service calls made during a REST request; it supplies
 * an empty string for every header name and no correlation id.
 */
package com.garnolor.nme.rest;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.nme.core.security.INmeServiceRequestInfo;

/**
 * {@link INmeServiceRequestInfo} implementation that is used during a REST call.
 *
 */
public class NmeRestRequestInfo implements INmeServiceRequestInfo {
    private final IIdentity identity;
    
    public NmeRestRequestInfo(IIdentity identity) {
        this.identity = identity;
    }

    @Override
    public IIdentity getIdentity() {
        return identity;
    }

    public String getHeader(String name) {
        return "";
    }

    public Long getCorrelationId() {
        return null;
    }

}
