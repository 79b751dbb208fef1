// Stand-in for the host's Kafka support: holds the Kafka connection resources the server declares.
package com.garnolor.dqc.streaming.config;

import com.garnolor.dqc.model.environment.contribution.IContributedSupport;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class KafkaSupport implements IKafkaSupport {

    private final Map<String, KafkaConnectionResource> resources = new ConcurrentHashMap<>();

    public void addResource(KafkaConnectionResource resource) {
        resources.put(resource.getName(), resource);
    }

    @Override
    public KafkaConnectionResource getResource(String name) {
        return name == null ? null : resources.get(name);
    }

    @Override
    public Class<? extends IContributedSupport> getType() {
        return IKafkaSupport.class;
    }

    @Override
    public <T> T adaptTo(Class<T> type) {
        return type.isInstance(this) ? type.cast(this) : null;
    }
}
