/*
 * Consumes records from Kafka topics and hands them out one at a time as stream messages. The
 * constructor resolves the Kafka connection resource and reads the topics and consumer properties.
 * Each createSession builds and subscribes a new KafkaConsumer. receive polls a new batch only
 * when the previous one is used up, and stops a hung poll with a time limiter and wakeup. When
 * auto-commit is off, acknowledge only records offsets in memory, and afterBatch commits them
 * synchronously, so the caller must call afterBatch for acknowledged records to be committed.
 */
package com.garnolor.nme.internal.engine.stream;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.model.environment.contribution.IContributedSupportRegistry;
import com.garnolor.dqc.streaming.config.IKafkaSupport;
import com.garnolor.dqc.streaming.config.KafkaConnectionResource;
import com.garnolor.dqc.streaming.io.KafkaConfigurationProvider;
import com.garnolor.dqc.streaming.io.KafkaProperty;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.stream.INmeStreamMessageTransformerConfig;
import com.garnolor.nme.core.stream.INmeStreamSourceConfig;
import com.garnolor.nme.engine.stream.KafkaStreamSource;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.SimpleTimeLimiter;
import com.google.common.util.concurrent.TimeLimiter;
import com.google.common.util.concurrent.UncheckedTimeoutException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.WakeupException;
import org.apache.kafka.common.header.Header;

/**
 * Kafka consumer which produces stream messages from consumed Kafka records.
 */
public class NmeKafkaStreamSource implements INmeStreamSourceConfig.INmeStreamSource {

    private final ILogger logger;
    private final KafkaConnectionResource kafkaRecourceConfig;
    private final KafkaProperty[] kafkaProperties;
    private final List<String> kafkaTopics;
    private boolean readFromBeginning;

    public NmeKafkaStreamSource(KafkaStreamSource config, INmeConfigContext configCtx) throws NmeConfigException {
        this.logger = configCtx.getLogger();
        // The resource name from the configuration is resolved through the contributed Kafka
        // support; an unknown name stops configuration with NmeConfigException.
        kafkaRecourceConfig = ((IKafkaSupport) configCtx.getComponentService(IContributedSupportRegistry.class).getSupport(IKafkaSupport.class)).getResource(config.getKafkaResource());
        if (kafkaRecourceConfig == null) {
            throw new NmeConfigException(configCtx, "Unable to obtain kafka resource " + config.getKafkaResource());
        }
        // Kept in a mutable field of the source, not the session, so the seek to the beginning
        // happens only in the first session that polls.
        this.readFromBeginning = config.isReadFromBeginning();
        this.kafkaProperties = config.getKafkaProperties();
        this.kafkaTopics = ImmutableList.<String>builder()
                .add(config.getKafkaTopics())
                .build();

    }

    @Override
    public INmeStreamSourceConfig.INmeStreamSourceSession createSession() {

        // Collectors.toMap throws IllegalStateException if two configured properties share a key.
        Map<String, String> propertiesMap = Stream.of(kafkaProperties).collect(Collectors.toMap(item -> item.getKey(), item -> item.getValue()));

        // group.id is taken from the user-supplied properties; when it is absent, null is passed
        // as the group id.
        Properties props = new KafkaConfigurationProvider(kafkaRecourceConfig, kafkaProperties).initKafkaConsumerProperties(propertiesMap.get("group.id"));

        KafkaConsumer<Object, Object> kafkaConsumer = new KafkaConsumer<>(props);

        kafkaConsumer.subscribe(kafkaTopics);

        // Auto-commit counts as off unless the property is the text true (case-insensitive), so by
        // default offsets are committed in afterBatch.
        return new NmeKafkaStreamSourceSession(kafkaConsumer, Boolean.valueOf(propertiesMap.getOrDefault("enable.auto.commit", "false")));

    }

    private class NmeKafkaStreamSourceSession implements INmeStreamSourceConfig.INmeStreamSourceSession {

        private final boolean autocommitOn;
        private final KafkaConsumer<Object, Object> kafkaConsumer;
        private final TimeLimiter timeLImiter;

        /**
         * Batch of records from the last poll; receive hands out one record per call until it is
         * exhausted.
         */
        private Iterator<ConsumerRecord<Object, Object>> recordsIterator;

        /**
         * Next offset to commit for each partition, filled by acknowledge and written to Kafka by
         * afterBatch. Entries are overwritten per partition and never removed.
         */
        private final Map<TopicPartition, OffsetAndMetadata> lastCommitedOffset
                = Collections.synchronizedMap(new HashMap<>());

        public NmeKafkaStreamSourceSession(KafkaConsumer<Object, Object> kafkaConsumer, boolean autocommitOn) {
            this.kafkaConsumer = kafkaConsumer;
            this.autocommitOn = autocommitOn;
            // Polls run on threads of this pool so a stuck poll can be timed out without blocking
            // the caller indefinitely.
            this.timeLImiter = SimpleTimeLimiter.create(Executors.newCachedThreadPool());
        }

        @Override
        public void dispose() {
            if (this.kafkaConsumer != null) {
                logger.debug("Closing kafka consumer.");
                // Waits at most one second for the consumer to close.
                this.kafkaConsumer.close(1, TimeUnit.SECONDS);
                logger.info("Kafka consumer has been closed.");
            }
        }

        @Override
        public INmeStreamMessageTransformerConfig.INmeStreamMessage receive(long timeoutMs) throws NmeException {

            // A new poll happens only when no batch is held or the current one is used up.
            if (recordsIterator == null || !recordsIterator.hasNext()) {

                logger.debug("Polling kafka messages (timeout=" + timeoutMs + ")");

                ConsumerRecords<Object, Object> records = null;
                try {

                    // Logged for diagnosis only; before the first poll the assignment is usually
                    // empty.
                    for (TopicPartition topicPartition : this.kafkaConsumer.assignment()) {
                        logger.debug("Consumer assigment: " + topicPartition.toString());
                    }

                    if (readFromBeginning) {

                        /*
                          A first poll is needed so that partitions get assigned; the records it returns are skipped.
                          After the seek, records from all assigned partitions are consumed from the beginning.
                        */
                        int count = this.timeLImiter.callWithTimeout(() -> kafkaConsumer.poll(0), timeoutMs * 5, TimeUnit.MILLISECONDS).count();
                        // Seeks every partition assigned by the poll above; the records that poll
                        // returned are dropped, and the flag is cleared so this happens once.
                        kafkaConsumer.seekToBeginning(this.kafkaConsumer.assignment());
                        logger.info("Seek to beginning. " + count + " messages skipped for now. Kafka consumer now will consume data from beginning.");
                        readFromBeginning = false;
                    }

                    long nanoTime = System.nanoTime();
                    // The poll may block up to timeoutMs; the limiter allows five times that, for
                    // example 5000 ms for a 1000 ms timeout, before giving up.
                    records = this.timeLImiter.callWithTimeout(() -> kafkaConsumer.poll(timeoutMs), timeoutMs * 5, TimeUnit.MILLISECONDS);

                    logger.debug(records.count() + " messages polled in " + Duration.of(System.nanoTime() - nanoTime, ChronoUnit.NANOS).toMillis() + " millis.");
                } catch (UncheckedTimeoutException ex) {
                    logger.warn("Kafka did not respond in specified time. Maybe Kafka broker is down. Trying to wake up kafka consumer. " +
                            "Original error: " + ex.getMessage());
                    // wakeup makes a poll that is still blocked in the consumer throw
                    // WakeupException, which frees the consumer for the next call.
                    this.kafkaConsumer.wakeup();

                } catch (WakeupException ex) {
                    logger.debug("Kafka wakeUp was called during polling...");
                }  catch (Exception ex) {
                   logger.warn("Kafka receive failed", ex);
                }

                // Timeouts, wakeups and other failures all leave records null, so receive reports
                // them the same way as an empty poll, by returning null.
                if (records == null || records.isEmpty()) {
                    return null;
                }

                recordsIterator = records.iterator();
            }

            // The record is captured by the message below, so its getters read this record even
            // after later receive calls.
            ConsumerRecord<Object, Object> record = recordsIterator.next();

            INmeStreamMessageTransformerConfig.INmeStreamMessage msg = new INmeStreamMessageTransformerConfig.INmeStreamMessage() {
                @Override
                public String getText() throws NmeException {
                    // Only String values are readable as text; the value type depends on the
                    // deserializer configured for the consumer.
                    if (record.value() instanceof String) {
                        return (String) record.value();
                    } else {
                        throw new NmeException("Kafka stream source is not producing values of type string.");
                    }
                }

                public InputStream getInputStream() throws NmeException {
                    // The byte stream is available only when the consumer produces byte[] values.
                    if (record.value() instanceof byte[]) {
                        return new ByteArrayInputStream((byte[]) record.value());
                    } else {
                        throw new NmeException("Kafka stream source is not producing values of type byte[].");
                    }

                }

                @Override
                public String getMessageId() {
                    // Unique per record within the cluster, for example "orders:3:42" for offset
                    // 42 of partition 3 of topic orders.
                    return record.topic() + ":" + record.partition() + ":" + record.offset();
                }

                @Override
                public Set<String> getHeaderNames() {
                    Set<String> hns = new HashSet<>();
                    for (Header h : record.headers()) {
                        hns.add(h.key());
                    }
                    return hns;
                }

                @Override
                public Object getHeader(String name) {
                    // Returns the Kafka Header object of the last header with that name, not its
                    // value bytes, or null if none exists.
                    return record.headers().lastHeader(name);
                }

                @Override
                public void acknowledge() {
                    // With auto-commit off, the stored offset is one past this record because
                    // Kafka resumes at the committed offset; acknowledging offset 42 stores 43.
                    if(!autocommitOn)
                        lastCommitedOffset.put(new TopicPartition(record.topic(), record.partition()), new OffsetAndMetadata(record.offset()+1));
                }
            };

            logger.debug("Receiving message with id '" + msg.getMessageId() + "'");

            return msg;
        }

        @Override
        public void afterBatch() {
            if(!autocommitOn) {
                logger.debug("Commiting las offset: " + Joiner.on( "," ).withKeyValueSeparator( "=>" ).join(lastCommitedOffset));
                // Commits the whole map, so partitions with no new acknowledgements are committed
                // again at their earlier offsets.
                kafkaConsumer.commitSync(lastCommitedOffset);
                logger.debug("Commiting done.");
            }
        }
    }

}
