// Stand-in for the host's ReaderBaseInstance: the running part of a reader step, with its context and
// its progress counter.
package com.garnolor.dqc.tasks.common.config;

import com.garnolor.dqc.commons.monitoring.ProgressCounter;
import com.garnolor.dqc.model.elements.steps.IComplexStep;
import com.garnolor.dqc.model.environment.IAlgorithmContext;

public abstract class ReaderBaseInstance implements IComplexStep {

    protected final ReaderBase config;
    protected final IAlgorithmContext context;
    protected ProgressCounter readProgress;

    protected ReaderBaseInstance(ReaderBase config, IAlgorithmContext context) {
        this.config = config;
        this.context = context;
    }

    protected void initializeProgressMonitoring() {
        readProgress = new ProgressCounter(config.getId());
    }
}
