// Stand-in for the host's KafkaConnectionResource: a named Kafka cluster connection declared in
// the server configuration (bootstrap servers and client properties common to all its clients).
package com.garnolor.dqc.streaming.config;

import com.garnolor.dqc.streaming.io.KafkaProperty;

public class KafkaConnectionResource {

    private String name;
    private String bootstrapServers;
    private KafkaProperty[] properties = new KafkaProperty[0];

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** @return "host:port[,host:port...]" */
    public String getBootstrapServers() {
        return bootstrapServers;
    }

    public void setBootstrapServers(String bootstrapServers) {
        this.bootstrapServers = bootstrapServers;
    }

    public KafkaProperty[] getProperties() {
        return properties;
    }

    public void setProperties(KafkaProperty[] properties) {
        this.properties = properties;
    }
}
