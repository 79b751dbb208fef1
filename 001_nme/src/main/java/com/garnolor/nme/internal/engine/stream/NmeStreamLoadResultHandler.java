/*
 * Decides what happens to each processed stream message. Successes are acknowledged. Failures go
 * to the configured error consumers and are counted in a sliding window of recent results; they
 * are acknowledged unless the window's error count has reached the threshold, in which case the
 * error is rethrown. Without a config, a window of one with threshold zero makes the first error
 * throw.
 */
package com.garnolor.nme.internal.engine.stream;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.util.RingBuffer;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.stream.INmeStreamErrorConsumerConfig;
import com.garnolor.nme.core.stream.INmeStreamMessageTransformerConfig;
import com.garnolor.nme.core.util.NmeConfigUtil;

import java.util.ArrayList;
import java.util.List;

public class NmeStreamLoadResultHandler {
    private final ErrorThresholdCounter errorCounter;
    private final List<INmeStreamErrorConsumerConfig.INmeStreamErrorConsumer> consumers = new ArrayList<>();
    private final ILogger logger;

    public NmeStreamLoadResultHandler(NmeStreamConsumerBean.NmeStreamErrorHandlerBean config, INmeConfigContext configCtx, ILogger logger) throws NmeConfigException {
        this.logger = logger;
        if (config != null) {
            // The config must satisfy windowSize > threshold >= 0, e.g. window 10 with threshold
            // 3.
            NmeConfigUtil.assertTrue(config.getWindowSize() > 0, "ErrorHandler.windowSize must be > 0", configCtx);
            NmeConfigUtil.assertTrue(config.getThreshold() > -1, "ErrorHandler.threshold must not be negative", configCtx);
            NmeConfigUtil.assertTrue(config.getWindowSize() > config.getThreshold(), "ErrorHandler.windowSize must be greater than ErrorHandler.threshold", configCtx);
            errorCounter = new ErrorThresholdCounter(config.getWindowSize(), config.getThreshold());
            for (INmeStreamErrorConsumerConfig consumerConfig : config.getConsumers()) {
                INmeStreamErrorConsumerConfig.INmeStreamErrorConsumer consumer = consumerConfig.create(configCtx);
                consumers.add(consumer);
            }
        } else {
            errorCounter = new ErrorThresholdCounter(1, 0);
        }

    }

    public void handleError(INmeStreamMessageTransformerConfig.INmeStreamMessage message, Exception exception) throws NmeException {
        // Each error consumer is tried in turn; a failing one is only logged, so the others and
        // the threshold check still run.
        for (INmeStreamErrorConsumerConfig.INmeStreamErrorConsumer c : consumers) {
            try {
                c.accept(message, exception);
            } catch (Exception e) {
                logger.fatal("Failed to process stream error for message " + message.getMessageId(), e);
            }
        }
        errorCounter.error();
        // Reaching the threshold rethrows before acknowledgement, so the failing message is left
        // unacknowledged.
        if (errorCounter.isOverThreshold()) {
            NmeException.throwOrWrap(exception);
        }
        ackMessage(message);
    }

    public void handleSuccess(INmeStreamMessageTransformerConfig.INmeStreamMessage message) throws NmeException {
        // Acknowledgement failures are only logged, on both the success and the error path.
        ackMessage(message);
        errorCounter.success();
    }

    private void ackMessage(INmeStreamMessageTransformerConfig.INmeStreamMessage message) throws NmeException {
        try {
            message.acknowledge();
        } catch (Exception e) {
            logger.warn("Failed to acknowledge message " + message.getMessageId(), e);
        }

    }

    /**
     * Counts errors among the last windowSize results. E.g. with window 3 and threshold 2, an
     * error then a success gives a count of 1; a second error raises it to 2, which reaches the
     * threshold.
     */
    private static class ErrorThresholdCounter {
        private final RingBuffer buffer;
        private final int threshold;
        private int errorCount = 0;

        ErrorThresholdCounter(int windowSize, int threshold) {
            buffer = new RingBuffer(windowSize);
            this.threshold = threshold;
        }

        void success() {
            put(Boolean.TRUE);
        }

        void error() {
            errorCount++;
            put(Boolean.FALSE);
        }

        /**
         * The value the buffer returns is treated as the evicted result: evicting an error lowers
         * the count so that it covers only the window, while a null or a success leaves it
         * unchanged.
         */
        private void put(boolean current) {
            Boolean removed = (Boolean) buffer.put(current);
            if (removed != null && !removed) {
                errorCount--;
            }
        }

        boolean isOverThreshold() {
            // Uses >=, so reaching the threshold already counts as over; a threshold of 0 trips on
            // any error.
            return errorCount >= threshold;
        }
    }
}
