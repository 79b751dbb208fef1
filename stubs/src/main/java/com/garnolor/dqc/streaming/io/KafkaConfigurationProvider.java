// Stand-in for the host's KafkaConfigurationProvider: the kafka-clients properties of a consumer
// or producer of a Kafka resource. Order: defaults (string (de)serializers, manual commit), then the
// resource's properties, then the caller's properties (later ones win).
package com.garnolor.dqc.streaming.io;

import com.garnolor.dqc.streaming.config.KafkaConnectionResource;

import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;

public class KafkaConfigurationProvider {

    private final KafkaConnectionResource resource;
    private final KafkaProperty[] properties;

    public KafkaConfigurationProvider(KafkaConnectionResource resource, KafkaProperty[] properties) {
        this.resource = resource;
        this.properties = properties == null ? new KafkaProperty[0] : properties;
    }

    /**
     * @param groupId consumer group, or null for none
     */
    public Properties initKafkaConsumerProperties(String groupId) {
        Properties props = new Properties();
        props.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, resource.getBootstrapServers());
        props.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
        props.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
        props.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false");
        if (groupId != null) {
            props.put(ConsumerConfig.GROUP_ID_CONFIG, groupId);
        }
        apply(props);
        return props;
    }

    public Properties initKafkaProducerProperties() {
        Properties props = new Properties();
        props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, resource.getBootstrapServers());
        props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
        props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
        apply(props);
        return props;
    }

    private void apply(Properties props) {
        if (resource.getProperties() != null) {
            for (KafkaProperty p : resource.getProperties()) {
                props.put(p.getKey(), p.getValue());
            }
        }
        for (KafkaProperty p : properties) {
            props.put(p.getKey(), p.getValue());
        }
    }
}
