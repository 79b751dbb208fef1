// Stand-in for the host's KafkaProperty: one Kafka client property (key and value) given in a
// configuration, passed on to the consumer or producer as it is.
package com.garnolor.dqc.streaming.io;

public class KafkaProperty {

    private String key;
    private String value;

    public KafkaProperty() {
    }

    public KafkaProperty(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
