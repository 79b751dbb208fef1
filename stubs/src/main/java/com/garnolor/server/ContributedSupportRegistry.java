// Stand-in for the host's contributed-support registry: the supports that components contribute,
// each found by a type it adapts to.
package com.garnolor.server;

import com.garnolor.dqc.model.environment.contribution.IContributedSupport;
import com.garnolor.dqc.model.environment.contribution.IModifiableContributedSupportRegistry;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ContributedSupportRegistry implements IModifiableContributedSupportRegistry {

    private final List<IContributedSupport> supports = new CopyOnWriteArrayList<>();

    @Override
    public void addSupport(IContributedSupport support) {
        supports.add(support);
    }

    @Override
    public <T> T getSupport(Class<T> type) {
        for (IContributedSupport support : supports) {
            T adapted = support.adaptTo(type);
            if (adapted != null) {
                return adapted;
            }
        }
        return null;
    }
}
