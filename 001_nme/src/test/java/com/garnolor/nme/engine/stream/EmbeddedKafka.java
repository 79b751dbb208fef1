/*
 * Starts a ZooKeeper test server and one Kafka broker on it inside this JVM. It exposes the
 * broker's address for clients, plus a helper that reads a topic's first record. The constructor
 * starts both servers, and close shuts the broker down before the ZooKeeper it registers with.
 */
package com.garnolor.nme.engine.stream;

import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;

import kafka.server.KafkaConfig;
import kafka.server.KafkaServer;

import org.apache.curator.test.TestingServer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.network.ListenerName;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.utils.Time;

/**
 * A Kafka broker inside the test's JVM, on 127.0.0.1 with a ZooKeeper of its own.
 */
public class EmbeddedKafka implements AutoCloseable {

    private final TestingServer zooKeeper;
    private final KafkaServer broker;
    private final String bootstrapServers;

    public EmbeddedKafka() throws Exception {
        // true starts the ZooKeeper test server at once, on a port it picks itself.
        zooKeeper = new TestingServer(true);
        Properties p = new Properties();
        p.put("zookeeper.connect", zooKeeper.getConnectString());
        p.put("broker.id", "0");
        // Port 0 lets the system pick the broker's port; the real port is read from boundPort
        // after startup.
        p.put("listeners", "PLAINTEXT://127.0.0.1:0");
        // Each instance writes its logs into a new temporary directory.
        p.put("log.dirs", Files.createTempDirectory("kafka").toString());
        // A single broker can hold only one replica, so the internal offsets topic needs
        // replication factor 1 for consumer groups to work. One partition and no rebalance delay
        // let the first poll join its group sooner.
        p.put("offsets.topic.replication.factor", "1");
        p.put("offsets.topic.num.partitions", "1");
        p.put("group.initial.rebalance.delay.ms", "0");
        broker = new KafkaServer(KafkaConfig.fromProps(p), Time.SYSTEM, scala.Option.empty(), false);
        broker.startup();
        bootstrapServers = "127.0.0.1:" + broker.boundPort(ListenerName.normalised("PLAINTEXT"));
    }

    public String getBootstrapServers() {
        return bootstrapServers;
    }

    /**
     * @return the first value read from the topic within 30 s, or null
     */
    public String readFirst(String topic) {
        Properties p = new Properties();
        p.put("bootstrap.servers", bootstrapServers);
        // A group per topic that starts at the earliest offset reads records sent before this
        // consumer subscribed.
        p.put("group.id", "reader-" + topic);
        p.put("auto.offset.reset", "earliest");
        p.put("key.deserializer", StringDeserializer.class.getName());
        p.put("value.deserializer", StringDeserializer.class.getName());
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(p)) {
            consumer.subscribe(Collections.singletonList(topic));
            long end = System.currentTimeMillis() + 30000;
            while (System.currentTimeMillis() < end) {
                // Returns the first record of the first non-empty poll; empty 500 ms polls repeat
                // until 30 s have passed.
                for (ConsumerRecord<String, String> r : consumer.poll(500)) {
                    return r.value();
                }
            }
        }
        return null;
    }

    @Override
    public void close() throws Exception {
        broker.shutdown();
        broker.awaitShutdown();
        zooKeeper.close();
    }
}
