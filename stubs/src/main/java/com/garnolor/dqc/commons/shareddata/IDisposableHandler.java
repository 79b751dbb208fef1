// Stand-in for the host's IDisposableHandler: an object holding resources that are freed by dispose().
package com.garnolor.dqc.commons.shareddata;

/**
 * An object whose resources are released by {@link #dispose()}.
 */
public interface IDisposableHandler {

    /**
     * Releases the resources held.
     */
    void dispose() throws Exception;

    /**
     * Whether the object can still be used (not yet disposed).
     */
    default boolean isUsable() {
        return true;
    }
}
