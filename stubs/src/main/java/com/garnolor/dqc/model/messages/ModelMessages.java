// Stand-in for the host's ModelMessages: the list of validation messages of a plan; fatal when one is an error.
package com.garnolor.dqc.model.messages;

import java.util.ArrayList;
import java.util.List;

public class ModelMessages {

    private final List<ModelMessage> messages = new ArrayList<>();

    public List<ModelMessage> getMessages() {
        return messages;
    }

    public void addMessage(ModelMessage message) {
        messages.add(message);
    }

    public void addMessage(Severity severity, String key, Object[] params, String path) {
        messages.add(new ModelMessage(severity, key, params, path));
    }

    /** Adds all messages of the other list; null adds nothing. */
    public void addMessages(ModelMessages other) {
        if (other != null) {
            messages.addAll(other.messages);
        }
    }

    /** True when a message, or a sub-message, is an ERROR or SOFT_ERROR. */
    public boolean isFatal() {
        for (ModelMessage m : messages) {
            if (m.getSeverity() == Severity.ERROR || m.getSeverity() == Severity.SOFT_ERROR || m.getSubMessages().isFatal()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return messages.toString();
    }
}
