// Stand-in for the host's RPC connection when client and server share the JVM: looked-up services
// are proxies that run each call with InvocationContext set to this connection (the client's
// identity and address), as the host's RPC layer does for a remote call.
package com.garnolor.dqc.communication.rpc.server;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.dqc.communication.rpc.common.IRpcConnection;
import com.garnolor.dqc.communication.rpc.common.InvocationContext;
import com.garnolor.dqc.server.config.INamingContainer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;

public class LocalRpcConnection implements IRpcConnection {

    private final INamingContainer container;
    private final IIdentity identity;
    private final InetSocketAddress remoteAddress;

    public LocalRpcConnection(INamingContainer container, IIdentity identity, InetSocketAddress remoteAddress) {
        this.container = container;
        this.identity = identity;
        this.remoteAddress = remoteAddress;
    }

    @Override
    public <T> T lookup(Class<T> serviceInterface) {
        T service = container.lookup(serviceInterface);
        if (service == null) {
            return null;
        }
        Object proxy = Proxy.newProxyInstance(serviceInterface.getClassLoader(), new Class<?>[] {serviceInterface}, (p, method, args) -> {
            IRpcConnection previous = InvocationContext.setCurrentConnection(this);
            try {
                return method.invoke(service, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            } finally {
                InvocationContext.setCurrentConnection(previous);
            }
        });
        return serviceInterface.cast(proxy);
    }

    @Override
    public IIdentity getIdentity() {
        return identity;
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        return remoteAddress;
    }
}
