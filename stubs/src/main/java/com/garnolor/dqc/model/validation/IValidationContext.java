// Stand-in for the host's IValidationContext: collects the validation messages of a plan's steps.
package com.garnolor.dqc.model.validation;

import com.garnolor.dqc.model.messages.ModelMessages;
import com.garnolor.dqc.model.messages.Severity;

public interface IValidationContext {

    ModelMessages getMessages();

    void addMessage(Severity severity, String key, Object[] params, String path);

    default void addMessage(Severity severity, String key, Object[] params, PathContext path) {
        addMessage(severity, key, params, path.getPath());
    }
}
