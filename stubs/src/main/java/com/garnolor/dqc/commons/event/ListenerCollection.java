// Stand-in for the host's ListenerCollection: the listeners of one interface, and a proxy of that
// interface that hands each call on to every listener registered at the time.
package com.garnolor.dqc.commons.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ListenerCollection<L> {

    private final List<L> listeners = new CopyOnWriteArrayList<>();
    private final L proxy;

    public ListenerCollection(Class<L> listenerInterface) {
        proxy = listenerInterface.cast(Proxy.newProxyInstance(listenerInterface.getClassLoader(),
                new Class<?>[] {listenerInterface}, (p, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(this, args);
                    }
                    for (L listener : listeners) {
                        try {
                            method.invoke(listener, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }
                    return null;
                }));
    }

    public void addListener(L listener) {
        listeners.add(listener);
    }

    public void removeListener(L listener) {
        listeners.remove(listener);
    }

    public L getProxy() {
        return proxy;
    }
}
