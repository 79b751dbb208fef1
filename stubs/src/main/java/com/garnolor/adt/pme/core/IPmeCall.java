// Stand-in for the host's IPmeCall: a configured call of the process engine (PME), which creates its executor when
// the call is configured; the executor turns an input element into a response element.
package com.garnolor.adt.pme.core;

import org.w3c.dom.Element;

public interface IPmeCall {

    IPmeCallExecutor createExecutor(IPmeConfigContext ctx) throws PmeConfigException;

    /**
     * Runs the configured call.
     */
    interface IPmeCallExecutor {

        Element execute(Element input, IPmeExecutionContext executionContext) throws PmeException;
    }
}
