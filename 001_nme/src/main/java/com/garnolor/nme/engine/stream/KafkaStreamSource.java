/*
 * Configuration bean for reading stream messages from Kafka: it holds extra client properties, the
 * topic names, a resource name and whether to read from the beginning, and createSource hands the
 * bean itself to NmeKafkaStreamSource without checking any field.
 */
package com.garnolor.nme.engine.stream;

import com.garnolor.dqc.streaming.io.KafkaProperty;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.stream.INmeStreamSourceConfig;
import com.garnolor.nme.internal.engine.stream.NmeKafkaStreamSource;

public class KafkaStreamSource implements INmeStreamSourceConfig {

    /**
     * Extra properties kept as given; how they are applied is up to the created source.
     */
    private KafkaProperty[] kafkaProperties;
    private String[] kafkaTopics;
    private String kafkaResource;
    /**
     * False unless set, so by default the source is not asked to start from the beginning of the
     * topics.
     */
    private boolean readFromBeginning = false;

    @Override
    public INmeStreamSource createSource(INmeConfigContext configCtx) throws NmeConfigException {
        return new NmeKafkaStreamSource(this, configCtx);
    }

    public KafkaProperty[] getKafkaProperties() {
        return kafkaProperties;
    }

    public void setKafkaProperties(KafkaProperty[] kafkaProperties) {
        this.kafkaProperties = kafkaProperties;
    }

    public String[] getKafkaTopics() {
        return kafkaTopics;
    }

    public void setKafkaTopics(String[] kafkaTopics) {
        this.kafkaTopics = kafkaTopics;
    }

    public String getKafkaResource() {
        return kafkaResource;
    }

    public void setKafkaResource(String kafkaResource) {
        this.kafkaResource = kafkaResource;
    }

    public boolean isReadFromBeginning() {
        return readFromBeginning;
    }

    public void setReadFromBeginning(boolean readFromBeginning) {
        this.readFromBeginning = readFromBeginning;
    }

}
