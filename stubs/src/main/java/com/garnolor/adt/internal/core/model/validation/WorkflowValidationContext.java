// Stand-in for the host's validation context of workflow tasks: collects the messages, and answers adapters
// (e.g. the engine a task runs on) from the server's service registry.
package com.garnolor.adt.internal.core.model.validation;

import com.garnolor.dqc.commons.registry.ServiceRegistry;
import com.garnolor.dqc.model.messages.ModelMessages;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.model.validation.IValidationContext;

public class WorkflowValidationContext implements IValidationContext {

    private final ModelMessages messages = new ModelMessages();
    private final ServiceRegistry services;

    public WorkflowValidationContext(ServiceRegistry services) {
        this.services = services;
    }

    @Override
    public ModelMessages getMessages() {
        return messages;
    }

    @Override
    public void addMessage(Severity severity, String key, Object[] params, String path) {
        messages.addMessage(severity, key, params, path);
    }

    @Override
    public Object getAdapter(Class<?> adapterClass) {
        return services.findService(adapterClass);
    }
}
