// Stand-in for the host's ProcessStepMessenger: one step node of a runnable plan: its id and its running
// step object (record-cache steps are IRecordCacheInputStep/IRecordCacheOutputStep, matching steps
// IMduProcessorProvider, complex steps their configuration bean).
package com.garnolor.dqc.processor.internal.runner;

public class ProcessStepMessenger {

    private final String id;
    private final Object step;

    public ProcessStepMessenger(String id, Object step) {
        this.id = id;
        this.step = step;
    }

    public String getId() {
        return id;
    }

    @SuppressWarnings("unchecked")
    public <T> T getStep() {
        return (T) step;
    }
}
