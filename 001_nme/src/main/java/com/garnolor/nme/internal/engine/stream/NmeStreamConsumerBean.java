/*
 * Plain configuration bean for one stream consumer: name, source, batching, loader (processor) and
 * optional error handling. Its defaults are validated and read by NmeStreamConsumer in its
 * constructor.
 */
package com.garnolor.nme.internal.engine.stream;

import com.garnolor.nme.core.stream.INmeStreamErrorConsumerConfig;
import com.garnolor.nme.core.stream.INmeStreamLoaderConfig;
import com.garnolor.nme.core.stream.INmeStreamSourceConfig;

public class NmeStreamConsumerBean {
    private String name;
    private INmeStreamSourceConfig source;
    /**
     * Non-null by default, giving 100 messages per batch and a 10 second window unless overridden;
     * setting it to null makes the consumer constructor reject the configuration.
     */
    private NmeStreamBatchingConfigBean batching = new NmeStreamBatchingConfigBean();
    private INmeStreamLoaderConfig processor;
    /**
     * Left null when not configured, in which case the consumer uses a 600 second reconnect limit.
     */
    private NmeStreamErrorHandlerBean errorHandler;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public INmeStreamSourceConfig getSource() {
        return source;
    }

    public void setSource(INmeStreamSourceConfig streamSource) {
        this.source = streamSource;
    }

    public NmeStreamBatchingConfigBean getBatching() {
        return batching;
    }

    public void setBatching(NmeStreamBatchingConfigBean batching) {
        this.batching = batching;
    }

    public INmeStreamLoaderConfig getProcessor() {
        return processor;
    }

    public void setProcessor(INmeStreamLoaderConfig processor) {
        this.processor = processor;
    }

    public NmeStreamErrorHandlerBean getErrorHandler() {
        return errorHandler;
    }

    public void setErrorHandler(NmeStreamErrorHandlerBean errorHandler) {
        this.errorHandler = errorHandler;
    }

    public static class NmeStreamBatchingConfigBean {
        /**
         * Must be at least 1, as must seconds, or the consumer constructor rejects the
         * configuration.
         */
        private int count = 100;
        private int seconds = 10;

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public int getSeconds() {
            return seconds;
        }

        public void setSeconds(int seconds) {
            this.seconds = seconds;
        }
    }

    public static class NmeStreamErrorHandlerBean {
        /**
         * Default cap, in seconds of summed reconnect back-off sleep, before the consumer is
         * marked failed.
         */
        public static final int MAX_RECONNECT_TOTAL_TIME = 600;

        private int maxReconnectTotalTime = MAX_RECONNECT_TOTAL_TIME;
        private int windowSize = 100;
        private int threshold = 10;
        private INmeStreamErrorConsumerConfig[] consumers;

        public int getMaxReconnectTotalTime() {
            return maxReconnectTotalTime;
        }

        public void setMaxReconnectTotalTime(int maxReconnectTotalTime) {
            this.maxReconnectTotalTime = maxReconnectTotalTime;
        }

        public int getWindowSize() {
            return windowSize;
        }

        public void setWindowSize(int windowSize) {
            this.windowSize = windowSize;
        }

        public int getThreshold() {
            return threshold;
        }

        public void setThreshold(int threshold) {
            this.threshold = threshold;
        }

        public INmeStreamErrorConsumerConfig[] getConsumers() {
            return consumers;
        }

        public void setConsumers(INmeStreamErrorConsumerConfig[] consumers) {
            this.consumers = consumers;
        }
    }
}
