// Stand-in for the host's IContributedSupportRegistry: the supports contributed to the server, found by type.
package com.garnolor.dqc.model.environment.contribution;

public interface IContributedSupportRegistry {

    /** The support contributed for the type, or null. */
    <T> T getSupport(Class<T> type);
}
