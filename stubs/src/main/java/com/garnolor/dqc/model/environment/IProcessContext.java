// Stand-in for the host's IProcessContext: the context a plan's steps run in: the model's and the run's.
package com.garnolor.dqc.model.environment;

public interface IProcessContext {

    IModelContext getModelContext();

    IRequestContext getRequestContext();
}
