/*
 * Describes where a task came from: a name, request info carrying the caller's identity, and a map
 * of string attributes added after construction. Both constructors fix the name and request info
 * for the object's lifetime, so only the attribute map changes afterwards.
 */
package com.garnolor.nme.core.exec;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.dqc.commons.util.ListMap;
import com.garnolor.nme.core.security.INmeServiceRequestInfo;

import java.util.Map;

public class NmeTaskSource {
    public static final String COMMNAD_LINE = "command_line";
    public static final String WEB_CONSOLE = "web_console";
    public static final String SERVICE_CALL = "service_call";
    public static final String STREAMING = "streaming";
    public static final String EWF_WORKFLOW = "ewf_workflow";
    public static final String MDA_SERVICE = "mda_service";
    public static final String FLOW = "flow";
    public static final String ATT_SERVICE_NAME = "SERVICE_NAME";
    public static final String ATT_REMOTE_ADDRESS = "REMOTE_ADDRESS";

    private final String name;
    private final INmeServiceRequestInfo requestInfo;
    private final Map<String, String> attributes = new ListMap<>();


    /**
     * Wraps a bare identity in request info whose getHeader returns an empty string for every name
     * and whose getCorrelationId returns null, so getServiceRequestInfo never returns null for
     * sources built this way.
     */
    public NmeTaskSource(final String name, final IIdentity identity) {
        this.name = name;
        this.requestInfo = new INmeServiceRequestInfo() {
            @Override
            public IIdentity getIdentity() {
                return identity;
            }

            @Override
            public String getHeader(String name) {
                return "";
            }

            @Override
            public Long getCorrelationId() {
                return null;
            }
        };
    }

    public NmeTaskSource(final String name, final INmeServiceRequestInfo requestInfo) {
        this.name = name;
        this.requestInfo = requestInfo;
    }

    public String getName() {
        return name;
    }

    /**
     * Delegates to the request info, so a null requestInfo passed to the second constructor fails
     * here with NullPointerException.
     */
    public IIdentity getIdentity() {
        return requestInfo.getIdentity();
    }

    public INmeServiceRequestInfo getServiceRequestInfo() {
        return requestInfo;
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    /**
     * Returns the live map, not a copy, so changes made through it are seen by every holder of
     * this source.
     */
    public Map<String, String> getAttributes() {
        return attributes;
    }
}
