// Stand-in for the host's process engine (PME): configures a call with the server's service registry as its
// component services, and runs the configured call with an execution context of the caller's identity and a
// correlation id of its own (counting from 1).
package com.garnolor.adt.internal.pme.engine;

import com.garnolor.adt.pme.core.IPmeCall;
import com.garnolor.adt.pme.core.IPmeConfigContext;
import com.garnolor.adt.pme.core.IPmeExecutionContext;
import com.garnolor.adt.pme.core.PmeConfigException;
import com.garnolor.adt.pme.core.PmeException;
import com.garnolor.dqc.commons.registry.ServiceRegistry;
import com.garnolor.dqc.commons.security.IIdentity;

import java.util.concurrent.atomic.AtomicLong;

import org.w3c.dom.Element;

public class PmeEngine {

    private final ServiceRegistry services;
    private final AtomicLong correlationIds = new AtomicLong();

    public PmeEngine(ServiceRegistry services) {
        this.services = services;
    }

    /**
     * Configures the call: its executor, created with the server's services.
     */
    public IPmeCall.IPmeCallExecutor configure(IPmeCall call) throws PmeConfigException {
        return call.createExecutor(new IPmeConfigContext() {
            @Override
            public Object getComponentService(Class<?> serviceClass) {
                return services.findService(serviceClass);
            }
        });
    }

    /**
     * Runs a configured call on the input for the given identity.
     */
    public Element call(IPmeCall.IPmeCallExecutor executor, Element input, final IIdentity identity) throws PmeException {
        final Long correlationId = correlationIds.incrementAndGet();
        return executor.execute(input, new IPmeExecutionContext() {
            @Override
            public IIdentity getIdentity() {
                return identity;
            }

            @Override
            public Long getCorrelationId() {
                return correlationId;
            }
        });
    }
}
