// Stand-in for the host's ServiceRegistry: services shared between server components, registered and found by class.
package com.garnolor.dqc.commons.registry;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

public class ServiceRegistry {

    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    public <T> void registerService(Class<T> serviceClass, T implementation) {
        services.put(serviceClass, implementation);
    }

    public <T> T findService(Class<T> serviceClass) {
        return serviceClass.cast(services.get(serviceClass));
    }

    public void unregisterService(Class<?> serviceClass) {
        services.remove(serviceClass);
    }
}
