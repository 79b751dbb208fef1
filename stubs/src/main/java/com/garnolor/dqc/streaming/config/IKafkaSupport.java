// Stand-in for the host's IKafkaSupport: the contributed support giving the server's Kafka
// connection resources by name (implementation: KafkaSupport).
package com.garnolor.dqc.streaming.config;

import com.garnolor.dqc.model.environment.contribution.IContributedSupport;

public interface IKafkaSupport extends IContributedSupport {

    /** @return the resource of that name, or null */
    KafkaConnectionResource getResource(String name);
}
