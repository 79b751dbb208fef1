/*
 * Tests the three stream error consumers, each of which takes a failed message together with its
 * failure. The first test writes a server.xml declaring an in-memory JMS connection and a Kafka
 * resource pointing at an embedded broker, then builds a config context from it. It feeds one
 * Salesforce-style message and an NmeException to the file, JMS and Kafka consumers in turn and
 * checks each destination. The second test points a Kafka error consumer at a port where nothing
 * listens and expects the send to throw.
 */
package com.garnolor.nme.engine.stream.error;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.stream.INmeStreamMessageTransformerConfig.INmeStreamMessage;
import com.garnolor.nme.engine.stream.EmbeddedKafka;
import com.garnolor.nme.internal.engine.NmeConfigContextImpl;
import com.garnolor.nme.internal.engine.stream.NmeSalesforceMessage;
import com.garnolor.server.ServerLauncher;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StreamErrorConsumersTest {

    @TempDir
    Path home;

    /**
     * A message that failed (a Salesforce change event, which has no headers) goes to each error
     * consumer: appended to a dated log file, sent to a JMS queue and to a Kafka topic.
     */
    @Test
    void errorConsumersTakeAFailedMessage() throws Exception {
        try (EmbeddedKafka kafka = new EmbeddedKafka()) {
            Path serverXml = home.resolve("server.xml");
            // The queue.errors property maps the name "errors" that SendToJms uses to the queue
            // stream.errors that the reader subscribes to.
            Files.write(serverXml, ("<server><jmsConnections><connection name='jms' connectionFactory='ConnectionFactory'>"
                    + "<property name='java.naming.provider.url' value='vm://errors?broker.persistent=false&amp;broker.useJmx=false'/>"
                    + "<property name='queue.errors' value='stream.errors'/></connection></jmsConnections>"
                    + "<kafkaResources><resource name='kafka' bootstrapServers='" + kafka.getBootstrapServers() + "'/></kafkaResources>"
                    + "</server>").getBytes(StandardCharsets.UTF_8));
            // The launcher reads server.xml, and its config and logger back the context the
            // consumers are created from.
            ServerLauncher launcher = new ServerLauncher(serverXml.toFile());
            NmeConfigContextImpl ctx = new NmeConfigContextImpl(launcher.getServerConfig(), launcher.getLogger(), "test");
            // The message is built with a callback that does nothing.
            INmeStreamMessage message = new NmeSalesforceMessage(id -> { }, "{\"Id\":\"A1\"}", 5);
            Exception failure = new NmeException("cannot load A1");

            LogToFile toFile = new LogToFile();
            // ${yyyy} is expected to become the current year, which is how the path read back
            // below is built under the server home.
            toFile.setLogFile("errors_${yyyy}.txt");
            toFile.create(ctx).accept(message, failure);
            String logged = new String(Files.readAllBytes(home.resolve("errors_" + new SimpleDateFormat("yyyy").format(new Date()) + ".txt")),
                    StandardCharsets.UTF_8);
            // The logged entry must hold both the message body and the failure text.
            assertTrue(logged.contains("{\"Id\":\"A1\"}") && logged.contains("cannot load A1"), logged);

            SendToJms toJms = new SendToJms();
            toJms.setConnectionName("jms");
            toJms.setDestinationName("errors");
            // the reader's connection keeps the in-memory broker up between the sender's connections
            Connection c = new ActiveMQConnectionFactory("vm://errors?broker.persistent=false&broker.useJmx=false").createConnection();
            try {
                c.start();
                Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
                // The consumer subscribes before the send, so the sent message waits for it;
                // receive gives up after 10 s.
                MessageConsumer consumer = s.createConsumer(s.createQueue("stream.errors"));
                toJms.create(ctx).accept(message, failure);
                TextMessage sent = (TextMessage) consumer.receive(10000);
                assertNotNull(sent);
                assertTrue(sent.getText().contains("cannot load A1"), sent.getText());
            } finally {
                c.close();
            }

            SendToKafka toKafka = new SendToKafka();
            toKafka.setKafkaResource("kafka");
            toKafka.setTopic("errors");
            // The consumer takes the resource name, which server.xml resolves to the embedded
            // broker's address.
            toKafka.create(ctx).accept(message, failure);
            // readFirst starts at the earliest offset, so it finds the record sent just before.
            String sent = kafka.readFirst("errors");
            assertTrue(sent != null && sent.contains("{\"Id\":\"A1\"}"), sent);
            // The launcher stops before the try block closes the broker.
            launcher.stop();
        }
    }

    /**
     * A failed message that cannot reach Kafka (no broker answers) fails the Kafka error consumer
     * instead of being dropped.
     */
    @Test
    void kafkaConsumerReportsAFailedSend() throws Exception {
        int port;
        // Opening and closing a socket on port 0 yields a port that was just free, so no broker
        // answers there.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Properties p = new Properties();
        p.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, "127.0.0.1:" + port);
        p.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
        p.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
        // max.block.ms of 1000 limits how long the producer waits for broker metadata, so the
        // failing send ends after about a second instead of the default minute.
        p.put(ProducerConfig.MAX_BLOCK_MS_CONFIG, "1000");
        INmeStreamMessage message = new NmeSalesforceMessage(id -> { }, "{\"Id\":\"A1\"}", 5);
        // The consumer is built straight from producer properties and a topic, without any server
        // configuration.
        assertThrows(NmeException.class, () -> new SendToKafka.NmeStreamErrorSendToKafka(p, "errors")
                .accept(message, new NmeException("cannot load A1")));
    }
}
