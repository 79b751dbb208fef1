// Stand-in for the host's IAlgorithmContext: the context a complex step is created in.
package com.garnolor.dqc.model.environment;

import com.garnolor.dqc.commons.error.IErrorProcessingSupport;

public interface IAlgorithmContext {

    IProcessContext getProcessContext();

    IErrorProcessingSupport getErrorProcessingSupport();
}
