// Stand-in for the host's URL resource support: holds the URL resources the server declares.
package com.garnolor.dqc.model.environment.contribution;

import com.garnolor.dqc.commons.url.IUrlResource;
import com.garnolor.dqc.commons.url.UrlResource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UrlResourceSupport implements IUrlResourceSupport {

    private final Map<String, IUrlResource> resources = new ConcurrentHashMap<>();

    public void addResource(UrlResource resource) {
        resources.put(resource.getName(), resource);
    }

    @Override
    public IUrlResource getUrlByName(String name) {
        return name == null ? null : resources.get(name);
    }

    @Override
    public Class<? extends IContributedSupport> getType() {
        return IUrlResourceSupport.class;
    }

    @Override
    public <T> T adaptTo(Class<T> type) {
        return type.isInstance(this) ? type.cast(this) : null;
    }
}
