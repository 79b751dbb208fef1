/*
 * Consumes messages from a configured stream source and hands them in batches to a stream loader,
 * using two threads that share a one-batch slot guarded by a lock. The consumer thread opens a
 * session and gathers a batch bounded by a message count and a time window. It then places the
 * batch in the slot and calls afterBatch on the session, and on session errors it reconnects with
 * doubling waits. The process thread takes each batch from the slot and passes it to the loader,
 * splitting failed batches down to single messages. start and stop drive both threads through the
 * volatile active flag, and a health sensor tracks their state.
 */
package com.garnolor.nme.internal.engine.stream;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.exec.INmeExecutor;
import com.garnolor.nme.core.model.INmeModels;
import com.garnolor.nme.core.monitoring.health.INmeHealth;
import com.garnolor.nme.core.stream.INmeStreamConsumer;
import com.garnolor.nme.core.stream.INmeStreamLoaderConfig;
import com.garnolor.nme.core.stream.INmeStreamMessageTransformerConfig;
import com.garnolor.nme.core.stream.INmeStreamSourceConfig;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.io.DisposableHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Process a stream of messages in configured batches.
 */
public class NmeStreamConsumer implements INmeStreamConsumer {

    /**
     * Timeout in milliseconds for each receive while waiting for the first message of a batch, so
     * a stop is noticed within about this long.
     */
    private static final int WAIT_MS = 1000;
    /**
     * When fewer than this many milliseconds remain in the batch window, the batch is closed
     * instead of issuing one more very short receive.
     */
    private static final int WAIT_MS_THRESHOLD = 10;


    // Concurrent part

    /** Stream consumer name. */
    private final String name;

    /**
     * Sub-logger named after the consumer.
     */
    private final ILogger logger;

    /** Stream source. */
    private final INmeStreamSourceConfig.INmeStreamSource streamSource;
    /** Message batching config. */
    private final NmeStreamConsumerBean.NmeStreamBatchingConfigBean batching;
    /** Stream loader for processing the messages. */
    private final INmeStreamLoaderConfig.INmeStreamLoader streamLoader;
    /** Handler of the load results. */
    private final NmeStreamLoadResultHandler loadResultHandler;
    /**
     * Limit, in seconds, on the summed back-off sleep of consecutive reconnect attempts before the
     * consumer gives up and reports failure.
     */
    private final long maxReconnectTotalTime;

    /**
     * Set to OK, WARNING, FAILURE or STOPPED as the threads run, retry, fail or stop.
     */
    private final INmeHealth.INmeHealthSensor healthSensor;

    /** Consumer thread. Active tells if it is running. */
    private volatile Thread consumerThread = null;
    /** Processor thread. Active tells if it is running. */
    private volatile Thread processThread = null;

    /** Stream consumer status. */
    private volatile boolean active = false;
    /** Error if failed. */
    private volatile Throwable error = null;


    // End of concurrent part


    /** Message transformer result task to be performed. */
    private final List<INmeStreamMessageTransformerConfig.INmeStreamMessage> batchTask = new ArrayList<>();
    /** Lock used for coordination between receiver and process threads. */
    private final Object batchTaskLock = new Object();


    /**
     * NmeStreamConsumer constructor.
     *
     * @param config     configuration
     * @param models     models cache
     * @param executor   executor service
     * @param configCtx  configuration context
     * @throws NmeConfigException if configuration is invalid or incomplete
     */
    public NmeStreamConsumer(
            NmeStreamConsumerBean config, INmeModels models, INmeExecutor executor, INmeConfigContext configCtx)
            throws NmeConfigException {
        NmeConfigUtil.assertNotEmpty(config.getName(), "StreamConsumer is missing name", configCtx);
        name = config.getName();
        logger = configCtx.getLogger().createSubLogger(name);

        NmeConfigUtil.assertNotNull(config.getSource(), "Source configuration is missing for consumer "+name, configCtx);
        NmeConfigUtil.assertNotNull(config.getBatching(), "Batching configuration is missing for consumer "+name, configCtx);
        NmeConfigUtil.assertNotNull(config.getProcessor(), "Processor configuration is missing for consumer "+name, configCtx);

        // count bounds the messages per batch, and seconds bounds the time window that begins at
        // the first message of a batch.
        if (config.getBatching().getCount() < 1) {
            throw new NmeConfigException(configCtx, "Batching 'count' must be at least 1 in consumer "+name);
        }
        if (config.getBatching().getSeconds() < 1) {
            throw new NmeConfigException(configCtx, "Batching 'seconds' must be at least 1 in consumer "+name);
        }

        streamSource = config.getSource().createSource(configCtx);
        batching = config.getBatching();
        streamLoader = config.getProcessor().create(name, models, executor, configCtx);
        loadResultHandler = new NmeStreamLoadResultHandler(config.getErrorHandler(), configCtx, logger);

        // Without an error handler section, the same 600 second default as
        // MAX_RECONNECT_TOTAL_TIME in the bean applies.
        maxReconnectTotalTime = config.getErrorHandler() == null ? 600 : config.getErrorHandler().getMaxReconnectTotalTime();

        INmeHealth nmeHealth = configCtx.getComponentService(INmeHealth.class);
        healthSensor = nmeHealth.createSensor("Stream Consumers", name);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public NmeStreamConsumerStatus getStatus() {
        // ACTIVE takes priority over a stored error, because start clears error before running and
        // signalError clears active, so FAILED means the threads ended after a recorded error.
        if (active) {
            return NmeStreamConsumerStatus.ACTIVE;
        }
        if (error != null) {
            return NmeStreamConsumerStatus.FAILED;
        }
        return NmeStreamConsumerStatus.STOPPED;
    }

    @Override
    public Throwable getError() {
        return error;
    }

    @Override
    public synchronized void start() throws NmeException {
        if (active) {
            throw new IllegalStateException("Already active.");
        }
        if (consumerThread != null || processThread != null) {
            // A previous run ended by failure; finish it and stop the loader before starting again.
            stop();
        }
        logger.info("Starting "+name);
        // Clearing the previous failure keeps getStatus from reporting FAILED for the new run.
        error = null;

        try {
            streamLoader.start();

            // Threads start only after the loader has started, so the process thread never hands
            // messages to a loader that is not running yet. They run while active, so it is set
            // before they start.
            active = true;
            consumerThread = new Thread(new NmeJmsConsumerThread(), "JmsConsumer-" + name + "-consume");
            consumerThread.start();
            processThread = new Thread(new NmeJmsProcessThread(), "JmsConsumer-" + name + "-process");
            processThread.start();
        }
        catch (Throwable t) {
            // On failure the error is kept and the status reads FAILED instead of ACTIVE.
            active = false;
            error = t;
            throw t;
        }
        // Reached only when the loader and both threads have started.
        healthSensor.setState(INmeHealth.Health.OK);
    }

    @Override
    public synchronized void stop() throws NmeException {
        // Threads left from a failed run count as something to stop, even though active is already
        // false.
        if (!active && consumerThread == null && processThread == null) {
            throw new IllegalStateException("Already stopped.");
        }
        // Clearing active under the lock and calling notifyAll wakes a thread blocked in toProcess
        // or mainLoop at once, instead of after its 10 second wait timeout.
        synchronized (batchTaskLock) {
            active = false;
            batchTaskLock.notifyAll();
        }
        // Both threads are joined before streamLoader.stop, so no batch is still being handed to
        // the loader when it stops.
        safeJoin(consumerThread);
        consumerThread = null;
        safeJoin(processThread);
        processThread = null;

        streamLoader.stop();
        logger.info("Stopped "+name);
        healthSensor.setState(INmeHealth.Health.STOPPED, "nme.sensor.streamConsumer.stopped");
    }

    /**
     * Only the first error is kept, so a later failure in the other thread does not replace it.
     * Both threads see active become false and leave their loops, but they are joined only by stop
     * or the next start.
     */
    private void signalError(Throwable error) {
        logger.warn("JmsConsumer failed and stopped", error);
        if (this.error == null) {
            this.error = error;
        }
        synchronized (batchTaskLock) {
            active = false;
            batchTaskLock.notifyAll();
        }
        healthSensor.setState(INmeHealth.Health.FAILURE, "nme.sensor.streamConsumer.failed", error.getMessage());
    }

    /**
     * An interrupt is logged and the join is abandoned, so the caller goes on while the thread may
     * still be running.
     */
    private void safeJoin(Thread t) {
        if (t != null) {
            try {
                t.join();
            }
            catch (InterruptedException e) {
                logger.warn("Interrupted while waiting for "+t.getName()+" to finish", e);
            }
        }
    }

    private class NmeJmsConsumerThread implements Runnable {
        private INmeStreamSourceConfig.INmeStreamSourceSession session;

        private final int windowCount;
        private final int windowSeconds;

        /**
         * Limits are copied when start creates the thread.
         */
        public NmeJmsConsumerThread() {
            windowCount = batching.getCount();
            windowSeconds = batching.getSeconds();
        }

        @Override
        public void run() {
            // A new handler per run, so back-off state starts fresh after each start.
            ReconnectErrorHandler errorHandler = new ReconnectErrorHandler(healthSensor, maxReconnectTotalTime);
            // Each pass opens a new session; after a failure the handler sleeps and the loop
            // reconnects while active stays true, and once handleError calls signalError the loop
            // ends.
            do {
                try {
                    session = streamSource.createSession();
                    // errorHandler::reset runs after the first message of each batch, so back-off
                    // and health reset only when the session is delivering again.
                    receiveLoop(errorHandler::reset);
                } catch (Throwable t) {
                    DisposableHolder.safeDispose(session);
                    session = null;
                    errorHandler.handleError(t);
                }
                finally {
                    DisposableHolder.safeDispose(session);
                }
            } while (active);
        }

        private void receiveLoop(Runnable successIndicator) throws NmeException {
            List<INmeStreamMessageTransformerConfig.INmeStreamMessage> messages = new ArrayList<>();
            do {
                INmeStreamMessageTransformerConfig.INmeStreamMessage message = null;
                // A null result means the receive timed out, so polling continues.
                while (message == null) {
                    message = session.receive(WAIT_MS);
                    if (!active) {
                        return;
                    }
                }
                messages.add(message);
                successIndicator.run();

                // Example with count 100 and seconds 10: receiving continues until 100 messages
                // are held or 10 s have passed since the first one, whichever comes first. A quiet
                // stream therefore never yields an empty batch.
                long windowEnd = System.currentTimeMillis() + 1000 * windowSeconds;  // MILLIS
                while (messages.size() < windowCount) {
                    long waitTimeMs = windowEnd - System.currentTimeMillis();
                    if (waitTimeMs < WAIT_MS_THRESHOLD) {
                        break;
                    }
                    // Waits only for the time left in the window.
                    message = session.receive(waitTimeMs);
                    if (message != null) {
                        messages.add(message);
                    }
                    if (!active) {
                        return;
                    }
                }
                // We have a batch
                toProcess(messages);

                // Called only after the batch has been handed over; if a stop during the hand-off
                // makes toProcess return early, afterBatch is skipped for this batch.
                if (!active) {
                    return;
                }
                session.afterBatch();

                messages.clear();
            }
            while (active);
        }

        /**
         * Blocks until the process thread has taken the previous batch, so at most one batch waits
         * while another is loaded, which holds back receiving when the loader is slower.
         */
        private void toProcess(List<INmeStreamMessageTransformerConfig.INmeStreamMessage> messages) {
            synchronized (batchTaskLock) {
                while (batchTask.size() > 0) {
                    try {
                        // The timed wait rechecks active at least every 10 s, even if no notify
                        // arrives.
                        batchTaskLock.wait(10000);
                    } catch (InterruptedException e) {
                        logger.warn("Interrupted while waiting for lock", e);
                    }
                    if (!active) {
                        return;
                    }
                }
                batchTask.addAll(messages);
                // Wakes the process thread waiting for a non-empty slot.
                batchTaskLock.notify();
            }
        }
    }


    /**
     * Any exception escaping the loop ends this thread through signalError, which also ends the
     * consumer thread.
     */
    private class NmeJmsProcessThread implements Runnable {
        @Override
        public void run() {
            try {
                mainLoop();
            } catch (Throwable t) {
                signalError(t);
            }
        }

        private void mainLoop() throws NmeException {
            while (true) {
                List<INmeStreamMessageTransformerConfig.INmeStreamMessage> messages = new ArrayList<>();
                synchronized (batchTaskLock) {
                    while (batchTask.isEmpty()) {
                        try {
                            batchTaskLock.wait(10000);
                        } catch (InterruptedException e) {
                            logger.warn("Interrupted while waiting for lock", e);
                        }
                        if (!active) {
                            return;
                        }
                    }
                    // The batch is copied and cleared under the lock but processed outside it, so
                    // the consumer thread can fill the next batch meanwhile; notify wakes it if it
                    // is waiting in toProcess.
                    messages.addAll(batchTask);
                    batchTask.clear();
                    batchTaskLock.notify();
                } // End of lock
                processRetrying(messages);
                messages.clear();
            }
        }

        /**
         * handleSuccess is called for the messages only after the whole list has been processed
         * without an exception.
         */
        private void processReal(List<INmeStreamMessageTransformerConfig.INmeStreamMessage> messages) throws NmeException {
            streamLoader.process(messages);
            for (INmeStreamMessageTransformerConfig.INmeStreamMessage m : messages) {
                loadResultHandler.handleSuccess(m);
            }
        }

        /**
         * On failure, the list is cut into parts of about a tenth of its size, and each part is
         * retried recursively until failures are isolated to single messages reported through
         * handleError. For example, 25 messages give batchSize 25/10+1 = 3, so the parts are
         * [0,3), [3,6) … [24,25), nine in all. A failing 3-message part then splits into single
         * messages, since 3/10+1 = 1. Each part is non-empty because fromIndex stays below size,
         * so messages.get(0) is valid.
         */
        private void processRetrying(List<INmeStreamMessageTransformerConfig.INmeStreamMessage> messages) throws NmeException {
            try {
                processReal(messages);
                return;
            }
            catch (Exception e) {
                if (messages.size() < 2) {
                    loadResultHandler.handleError(messages.get(0), e);
                    return;
                }
                // We have more messages in a batch. Split to smaller batches and process again.
                final int PART_SIZE = 10;
                int batchSize = messages.size() / PART_SIZE + 1;
                int fromIndex = 0;
                int toIndex = batchSize;
                while (fromIndex < messages.size()) {
                    processRetrying(messages.subList(fromIndex, toIndex));
                    fromIndex += batchSize;
                    toIndex += batchSize;
                    if (toIndex > messages.size()) {
                        toIndex = messages.size();
                    }
                }
            }
        }
    }

    /**
     * Example with the default 600: waits of 1, 2, 4 … 512 s sum to 1023 after ten consecutive
     * errors, so the eleventh error finds 1023 > 600 and signals failure.
     */
    private class ReconnectErrorHandler {
        private final long maxTotalTime;
        private long totalTime = 0;
        private int currentWaitTime = 1;
        private final INmeHealth.INmeHealthSensor healthSensor;

        ReconnectErrorHandler(INmeHealth.INmeHealthSensor healthSensor, long maxTotalTime) {
            this.healthSensor = healthSensor;
            this.maxTotalTime = maxTotalTime;
        }

        void reset() {
            healthSensor.setState(INmeHealth.Health.OK);
            totalTime = 0;
            currentWaitTime = 1;
        }

        void handleError(Throwable t) {
            if (this.totalTime > this.maxTotalTime) {
                NmeStreamConsumer.this.signalError(t);
                return;
            }
            NmeStreamConsumer.this.logger.warn("StreamConsumer disconnected ", t);
            healthSensor.setState(INmeHealth.Health.WARNING, "nme.sensor.streamConsumer.retrying", t.getMessage());
            try {
                Thread.sleep(1000*currentWaitTime);
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and the wait still counts toward the total.
                Thread.currentThread().interrupt(); // reset interrupted state.
            }
            this.totalTime += currentWaitTime;
            currentWaitTime *= 2;
        }
    }
}
