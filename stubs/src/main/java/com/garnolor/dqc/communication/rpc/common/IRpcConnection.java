// Stand-in for the host's IRpcConnection: a client's connection to the server's naming container,
// through which remote services are looked up by interface; it carries the client's identity and
// address, which the server side reads from InvocationContext during a call.
package com.garnolor.dqc.communication.rpc.common;

import com.garnolor.dqc.commons.security.IIdentity;

import java.net.InetSocketAddress;

public interface IRpcConnection {

    /**
     * @param serviceInterface the service's interface
     * @return a proxy of the service registered under the interface, or null if none is
     */
    <T> T lookup(Class<T> serviceInterface);

    IIdentity getIdentity();

    InetSocketAddress getRemoteAddress();
}
