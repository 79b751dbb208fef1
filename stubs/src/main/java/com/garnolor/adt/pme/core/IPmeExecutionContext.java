// Stand-in for the host's IPmeExecutionContext: the request a PME call runs for: the caller's identity and the correlation id.
package com.garnolor.adt.pme.core;

import com.garnolor.dqc.commons.security.IIdentity;

public interface IPmeExecutionContext {

    IIdentity getIdentity();

    Long getCorrelationId();
}
