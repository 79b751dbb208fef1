// Stand-in for the host's ModelMessage: one validation message of a plan: severity, message key with
// arguments, the path of the element it is about, and sub-messages.
package com.garnolor.dqc.model.messages;

import com.garnolor.dqc.commons.messages.IMessageResources;

import java.util.Arrays;

public class ModelMessage {

    private final Severity severity;
    private final String key;
    private final Object[] params;
    private final String modelElementId;
    private final ModelMessages subMessages = new ModelMessages();

    public ModelMessage(Severity severity, String key, Object[] params, String modelElementId) {
        this.severity = severity;
        this.key = key;
        this.params = params == null ? new Object[0] : params;
        this.modelElementId = modelElementId;
    }

    public Severity getSeverity() {
        return severity;
    }

    public String getKey() {
        return key;
    }

    public Object[] getParams() {
        return params;
    }

    public String getModelElementId() {
        return modelElementId;
    }

    public ModelMessages getSubMessages() {
        return subMessages;
    }

    /** The message text from the resources (the key itself when they have none). */
    public String toString(IMessageResources resources) {
        return resources.getMessage(key, params);
    }

    @Override
    public String toString() {
        return severity + " " + key + Arrays.toString(params) + " (" + modelElementId + ")";
    }
}
