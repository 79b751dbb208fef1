// Stand-in for the host's IValidationContext: collects the validation messages of a plan's steps.
package com.garnolor.dqc.model.validation;

import com.garnolor.dqc.model.messages.ModelMessages;
import com.garnolor.dqc.model.messages.Severity;

public interface IValidationContext {

    ModelMessages getMessages();

    void addMessage(Severity severity, String key, Object[] params, String path);

    /**
     * The object of the given class the validated element may use (e.g. the engine it runs on); a context
     * that offers none answers null.
     */
    default Object getAdapter(Class<?> adapterClass) {
        return null;
    }

    default void addMessage(Severity severity, String key, Object[] params, PathContext path) {
        addMessage(severity, key, params, path.getPath());
    }
}
