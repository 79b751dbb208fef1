// Stand-in for the host's IPmeConfigContext: what a PME call sees while it is configured: the server's component services.
package com.garnolor.adt.pme.core;

public interface IPmeConfigContext {

    /**
     * The service registered for the class, null when there is none.
     */
    Object getComponentService(Class<?> serviceClass);
}
