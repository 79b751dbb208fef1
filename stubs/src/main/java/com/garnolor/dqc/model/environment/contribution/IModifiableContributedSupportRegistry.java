// Stand-in for the host's IModifiableContributedSupportRegistry: the contributed-support registry that components add to.
package com.garnolor.dqc.model.environment.contribution;

public interface IModifiableContributedSupportRegistry extends IContributedSupportRegistry {

    void addSupport(IContributedSupport support);
}
