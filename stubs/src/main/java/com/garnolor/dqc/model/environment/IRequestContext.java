// Stand-in for the host's IRequestContext: one run of a plan: the identity and parameters it runs with,
// its correlation id and the data its steps share.
package com.garnolor.dqc.model.environment;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.dqc.commons.shareddata.IDataHandle;
import com.garnolor.dqc.commons.shareddata.ISharedDataCreator;
import com.garnolor.dqc.expressions.model.util.IParameterHandler;

public interface IRequestContext {

    /** The shared data of the creator's id, created on first use; disposed when the run ends. */
    IDataHandle getSharedData(ISharedDataCreator creator) throws Exception;

    /** The identity of the "security" parameters of the run, or null. */
    IIdentity getUserIdentity();

    /** The parameter handler of the prefix; one giving no values when the run has none. */
    IParameterHandler getParameterHandler(String prefix);

    Long getCorrelationId();
}
