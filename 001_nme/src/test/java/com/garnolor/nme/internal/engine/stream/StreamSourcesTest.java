/*
 * Builds a Kafka stream consumer in code against an embedded Kafka broker, then drives the
 * configured Salesforce consumer "accountDelta" through JSON event files. Both parts check loads
 * with the count and waitFor helpers of StreamConsumersTest. The Kafka consumer is assembled from
 * parts: a connection resource is registered on the server's KafkaSupport and referred to by name
 * from a KafkaStreamSource. That source is joined with a DeltaLoad for the party entity in a bean
 * and wrapped in NmeStreamConsumer. The Salesforce part seeds a stored replay id and checks that
 * only later events are loaded, both on first start and after a restart.
 */
package com.garnolor.nme.internal.engine.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.dqc.model.environment.contribution.IContributedSupportRegistry;
import com.garnolor.dqc.streaming.config.IKafkaSupport;
import com.garnolor.dqc.streaming.config.KafkaConnectionResource;
import com.garnolor.dqc.streaming.config.KafkaSupport;
import com.garnolor.dqc.streaming.io.KafkaProperty;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.mda.api.IMdmEntityServiceApi;
import com.garnolor.nme.core.persistence.INmePersistenceService;
import com.garnolor.nme.core.stream.INmeStreamConsumer;
import com.garnolor.nme.engine.stream.DeltaLoad;
import com.garnolor.nme.engine.stream.EmbeddedKafka;
import com.garnolor.nme.engine.stream.KafkaStreamSource;
import com.garnolor.nme.engine.stream.ProcessDeltaTransformer;
import com.garnolor.nme.internal.engine.mda.NmeMdaService;
import com.garnolor.nme.internal.engine.services.ServicesTestServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StreamSourcesTest {

    @TempDir
    Path home;

    /**
     * A Kafka stream consumer (DeltaLoad with ProcessDeltaTransformer) loads a party published to
     * its topic; the example's Salesforce consumer (DeltaLoad with PlanTransformer) loads the account
     * change events of its channel after the stored replay id, and started again resumes after the
     * last acknowledged one.
     */
    @Test
    void kafkaAndSalesforceSources() throws Exception {
        // Try-with-resources closes in reverse order, so the server is closed before the Kafka
        // broker it reads from.
        try (EmbeddedKafka kafka = new EmbeddedKafka(); ServicesTestServer server = new ServicesTestServer(home)) {
            INmeConfigContext ctx = server.getServerConfig().getServiceRegistry().findService(INmeConfigContext.class);
            IContributedSupportRegistry supports = server.getServerConfig().getServiceRegistry()
                    .findService(IContributedSupportRegistry.class);
            // the server's supports (none declared in the example's server.xml)
            KafkaSupport kafkaSupport = (KafkaSupport) supports.getSupport(IKafkaSupport.class);
            KafkaConnectionResource resource = new KafkaConnectionResource();
            resource.setName("kafka");
            resource.setBootstrapServers(kafka.getBootstrapServers());
            // The source below finds its connection by the name "kafka", so the resource is added
            // before the consumer starts.
            kafkaSupport.addResource(resource);

            KafkaStreamSource source = new KafkaStreamSource();
            source.setKafkaResource("kafka");
            source.setKafkaTopics(new String[] {"party"});
            // Reading from the beginning with auto.offset.reset=earliest lets the record published
            // after start be read even if the group gets its partitions later.
            source.setReadFromBeginning(true);
            source.setKafkaProperties(new KafkaProperty[] {new KafkaProperty("group.id", "nme"), new KafkaProperty("auto.offset.reset", "earliest")});
            DeltaLoad load = new DeltaLoad();
            load.setTransformer(new ProcessDeltaTransformer());
            // Only the party entity is configured for this load.
            DeltaLoad.NmeDeltaEntityConfig party = new DeltaLoad.NmeDeltaEntityConfig();
            party.setName("party");
            load.setEntities(new DeltaLoad.NmeDeltaEntityConfig[] {party});
            NmeStreamConsumerBean bean = new NmeStreamConsumerBean();
            bean.setName("kafkaDelta");
            bean.setSource(source);
            bean.setProcessor(load);
            // The consumer is built directly from the bean with the engine's models, task executor
            // and config context.
            NmeStreamConsumer consumer = new NmeStreamConsumer(bean, server.getEngine().getModels(), server.getEngine().getTaskExecutor(), ctx);
            consumer.start();
            Properties p = new Properties();
            p.put("bootstrap.servers", kafka.getBootstrapServers());
            p.put("key.serializer", StringSerializer.class.getName());
            p.put("value.serializer", StringSerializer.class.getName());
            try (KafkaProducer<String, String> producer = new KafkaProducer<>(p)) {
                // get() blocks until the broker acknowledges the record, so it is stored before
                // the wait starts.
                producer.send(new ProducerRecord<>("party", "<delta><party><origin>erp#party</origin><source_id>K1</source_id>"
                        + "<src_name>Kim Kafka</src_name><src_city>Brno</src_city></party></delta>")).get();
            }
            IMdmEntityServiceApi parties = new NmeMdaService(server.getEngine()).getNmeProxyService()
                    .getEntityServiceApi(server.getEngine().getDataModel().getInstanceLayer().getEntity("party"));
            assertTrue(StreamConsumersTest.waitFor(parties, "K1"), "K1 not loaded");
            consumer.stop();

            // the example's Salesforce consumer (org "salesforce" of server.xml, plan salesforce_party.xml)
            Path events = Files.createDirectories(home.resolve("work/salesforce"));
            // 1.json holds A3 at replay id 3 and a ContactChangeEvent at replay id 5 on another
            // channel. 2.json holds A9 and A8 with their replay ids out of order, 9 before 8.
            Files.write(events.resolve("1.json"), ("[" + change(3, "A3") + ","
                    + "{\"channel\":\"/data/ContactChangeEvent\",\"data\":{\"event\":{\"replayId\":5}}}]").getBytes(StandardCharsets.UTF_8));
            Files.write(events.resolve("2.json"), ("[" + change(9, "A9") + "," + change(8, "A8") + "]").getBytes(StandardCharsets.UTF_8));
            // events up to replay id 3 taken before
            ctx.getComponentService(INmePersistenceService.class).getPersistentVariables()
                    .upsertValue("stream.salesforce.salesforce./data/AccountChangeEvent", "3");
            // The consumer key written above appears to combine the stream prefix, the org
            // "salesforce" and the channel. With the value 3 stored there, only events with a
            // later replay id are expected to load.
            INmeStreamConsumer sf = server.getEngine().getStreamInterface().getConsumerByName("accountDelta");
            sf.start();
            assertTrue(StreamConsumersTest.waitFor(parties, "A8") && StreamConsumersTest.waitFor(parties, "A9"), "A8, A9 not loaded");
            // A3 has replay id 3, which is not after the stored 3, so it is skipped.
            assertEquals(0, StreamConsumersTest.count(parties, "A3"));
            sf.stop();
            // stopped: an event written now is read by the next start, which resumes after the acknowledged A9
            Files.write(events.resolve("3.json"), change(10, "A10").getBytes(StandardCharsets.UTF_8));
            sf.start();
            assertTrue(StreamConsumersTest.waitFor(parties, "A10"), "A10 not loaded after the restart");
            // The restart also skips A3, resuming after A9 rather than from the stored starting
            // point.
            assertEquals(0, StreamConsumersTest.count(parties, "A3"));
            sf.stop();
        }
    }

    /**
     * Builds one AccountChangeEvent on its channel. For example, change(9, "A9") is a CREATE for
     * record A9 named "Acme A9" at replay id 9.
     */
    private static String change(long replayId, String id) {
        return "{\"channel\":\"/data/AccountChangeEvent\",\"data\":{\"payload\":{\"ChangeEventHeader\":{\"recordIds\":[\"" + id
                + "\"],\"changeType\":\"CREATE\"},\"Name\":\"Acme " + id + "\"},\"event\":{\"replayId\":" + replayId + "}}}";
    }
}
