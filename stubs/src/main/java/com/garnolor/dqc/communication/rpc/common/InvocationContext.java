// Stand-in for the host's InvocationContext: the connection whose call the current thread is
// serving on the server side (set by the RPC layer around each call of a looked-up service).
package com.garnolor.dqc.communication.rpc.common;

public final class InvocationContext {

    private static final ThreadLocal<IRpcConnection> CURRENT = new ThreadLocal<>();

    private InvocationContext() {
    }

    /**
     * @return the connection of the call being served
     * @throws IllegalStateException when the thread serves no remote call
     */
    public static IRpcConnection getCurrentConnection() {
        IRpcConnection c = CURRENT.get();
        if (c == null) {
            throw new IllegalStateException("Not within a remote invocation");
        }
        return c;
    }

    /**
     * Sets the connection of the call the thread starts serving; null when it ends.
     * @param connection the connection, or null
     * @return the connection set before
     */
    public static IRpcConnection setCurrentConnection(IRpcConnection connection) {
        IRpcConnection previous = CURRENT.get();
        if (connection == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(connection);
        }
        return previous;
    }
}
