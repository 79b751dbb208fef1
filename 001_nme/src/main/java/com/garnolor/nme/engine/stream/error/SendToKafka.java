/*
 * Configures an error consumer that writes each error report as a string record to a Kafka topic.
 * create finds the Kafka support in the contributed support registry, resolves the named Kafka
 * connection resource, builds producer properties from it and forces a string value serializer.
 * NmeStreamErrorSendToKafka keeps those properties and, for every accepted error, formats the
 * report with NmeStreamErrorUtil and sends it through a producer that is created and closed for
 * that one record.
 */
package com.garnolor.nme.engine.stream.error;

import com.garnolor.dqc.model.environment.contribution.IContributedSupportRegistry;
import com.garnolor.dqc.streaming.config.IKafkaSupport;
import com.garnolor.dqc.streaming.config.KafkaConnectionResource;
import com.garnolor.dqc.streaming.io.KafkaConfigurationProvider;
import com.garnolor.dqc.streaming.io.KafkaProperty;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.stream.INmeStreamErrorConsumerConfig;
import com.garnolor.nme.core.stream.INmeStreamMessageTransformerConfig;
import com.garnolor.nme.core.util.NmeConfigUtil;

import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;

/**
 * Configuration for error consumer - send message and error to Kafka.
 */
public class SendToKafka implements INmeStreamErrorConsumerConfig {

    private String kafkaResource;
    private String topic;

    public String getKafkaResource() {
        return kafkaResource;
    }

    public void setKafkaResource(String kafkaResource) {
        this.kafkaResource = kafkaResource;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    @Override
    public INmeStreamErrorConsumer create(INmeConfigContext configCtx) throws NmeConfigException {
        IContributedSupportRegistry reg = configCtx.getComponentService(IContributedSupportRegistry.class);
        // getSupport returns a plain object that is cast here; the check below stops configuration
        // when no Kafka support is available.
        IKafkaSupport kafkaSupport = (IKafkaSupport) reg.getSupport(IKafkaSupport.class);
        NmeConfigUtil.assertNotNull(kafkaSupport, "IKafkaSupport not found for " + getClass().getSimpleName(), configCtx);

        KafkaConnectionResource kafka = kafkaSupport.getResource(kafkaResource);
        NmeConfigUtil.assertNotNull(kafka, "Unable to obtain kafka resource " + kafkaResource, configCtx);

        // An empty KafkaProperty array adds no extra settings, so the producer properties come
        // only from the connection resource.
        KafkaConfigurationProvider kafkaConfigProvider = new KafkaConfigurationProvider(kafka, new KafkaProperty[0]);
        Properties props = kafkaConfigProvider.initKafkaProducerProperties();
        props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName()); //value serializer is forced to string

        return new NmeStreamErrorSendToKafka(props, topic);
    }


    /**
     * Send message and error to Kafka.
     */
    public static class NmeStreamErrorSendToKafka implements INmeStreamErrorConsumer {

        private final Properties properties;
        private final String topic;

        public NmeStreamErrorSendToKafka(Properties properties, String topic) {
            this.properties = properties;
            this.topic = topic;
        }


        @Override
        public void accept(INmeStreamMessageTransformerConfig.INmeStreamMessage message, Exception exception) throws NmeException {
            String messageText = NmeStreamErrorUtil.createErrorMessage(message, exception);

            // send message to Kafka
            sendMessage(messageText);
        }


        private void sendMessage(String text) throws NmeException {
            // A new producer is built from the shared properties for each message and closed by
            // try-with-resources, so no producer outlives the call.
            try (KafkaProducer<Object, String> producer = new KafkaProducer<>(properties)) {
                // The record has no key, so Kafka's partitioner picks the partition.
                ProducerRecord<Object, String> record = new ProducerRecord<>(topic, text);
                // get blocks until the broker acknowledges or the send fails; a failure arrives as
                // an ExecutionException that the catch wraps in NmeException, so the caller sees
                // delivery errors before accept returns.
                producer.send(record).get();
            } catch (Exception e) {
                throw new NmeException(e);
            }
        }
    }

}
