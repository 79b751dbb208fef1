// Stand-in for the host's IContributedSupport: a support that a component contributes to the server, found by its type.
package com.garnolor.dqc.model.environment.contribution;

public interface IContributedSupport {

    Class<? extends IContributedSupport> getType();

    <T> T adaptTo(Class<T> type);
}
