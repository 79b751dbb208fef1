/*
 * Forwards the data change events of a session to several publishers in fixed-size batches.
 * createRuntime builds a runtime that holds the publishers and the logger. publish opens one
 * session per publisher and walks the session's event types in sorted order. For each type it
 * sends every full batch, then one shorter final batch, to each publisher session and reports
 * progress as a subtask. Publisher sessions are closed in a finally block, each event reader is
 * disposed after its type is handled, and any exception is rethrown as NmeException.
 */
package com.garnolor.nme.engine.event.handler;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.expressions.model.SimpleExpressionExecutionContext;
import com.garnolor.dqc.expressions.model.util.IExpressionEvaluationContext;
import com.garnolor.dqc.expressions.model.util.IExpressionExecutionContext;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.events.INmeEventReader;
import com.garnolor.nme.core.events.INmeEventSession;
import com.garnolor.nme.core.events.process.INmeDataChangeEventFormat.INmeDataChangeEvent;
import com.garnolor.nme.core.events.process.INmeEventProcessor;
import com.garnolor.nme.core.events.process.INmeEventProcessorConfig;
import com.garnolor.nme.core.events.process.INmeEventPublisher.INmeEventPublisherRuntime;
import com.garnolor.nme.core.events.process.INmeEventPublisher.INmeEventPublisherRuntime.INmeEventPublisherSession;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.params.NmeRuntimeParameters;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BatchingEventProcessor implements INmeEventProcessorConfig {

    @Override
    public INmeEventProcessor<INmeDataChangeEvent> createRuntime(INmeEventPublisherRuntime[] publishers, ILogger logger,
            INmeDataModel model) {
        return new NmeBatchEventProcRuntime(publishers, logger);
    }

    private static class NmeBatchEventProcRuntime implements INmeEventProcessor<INmeDataChangeEvent> {

        /**
         * Read once when the class is initialised; every full batch sent to the publishers holds
         * exactly this many events.
         */
        private static final int PUBLISH_BATCH_SIZE = NmeRuntimeParameters.EVENT_HANDLER_PUBLISH_BATCH_SIZE;

        /**
         * One execution context is shared by all publisher sessions, and the same empty evaluation
         * context goes with every publish call.
         */
        private final IExpressionExecutionContext execCtx = new SimpleExpressionExecutionContext();

        private final IExpressionEvaluationContext evalCtx = IExpressionEvaluationContext.EMPTY;

        private final INmeEventPublisherRuntime[] publishers;

        private final ILogger logger;

        public NmeBatchEventProcRuntime(INmeEventPublisherRuntime[] publishers, ILogger logger) {
            this.logger = logger;
            this.publishers = publishers;
        }

        @Override
        public void publish(INmeEventSession<INmeDataChangeEvent> session, INmeProgressReporter progress)
                throws NmeException {
            try {
                publishInner(session, progress);
            } catch (Exception e) {
                // Checked and runtime exceptions are both wrapped; Errors are not caught here and
                // propagate unchanged.
                throw new NmeException(e);
            }
        }

        private void publishInner(INmeEventSession<INmeDataChangeEvent> session, INmeProgressReporter progress)
                throws Exception {
            // Slots stay null if createSession throws partway through, which is why the finally
            // block skips null entries.
            INmeEventPublisherSession[] publishSessions = new INmeEventPublisherSession[publishers.length];
            try {
                // Create the sessions
                for (int j = 0; j < publishSessions.length; ++j) {
                    publishSessions[j] = publishers[j].createSession(execCtx);
                }

                List<String> eventTypes = session.getEventTypes();
                // Sorts the list returned by the session in place, so types are processed in
                // lexical order, e.g. "b", "a" becomes "a" then "b".
                Collections.sort(eventTypes);
                // Process the session
                for (String et : eventTypes) {
                    processSessionFile(et, session.getEvents(et), publishSessions, progress);
                }
            } finally {
                // Close the publishers
                for (INmeEventPublisherSession p : publishSessions) {
                    if (p != null) {
                        try {
                            // A failing close is logged and the loop goes on, so the remaining
                            // sessions are still closed and the exception does not replace one
                            // already propagating.
                            p.close();
                        } catch (Throwable t) {
                            logger.fatal("Closing the publisher failed", t);
                        }
                    }
                }
            }
        }

        /**
         * Processes the events of a single event type. Feeds the events to all the publisher sessions
         * in batches and disposes the reader afterwards.
         *
         * @param type event type
         * @param events input events reader
         * @param publisSessions publisher sessions
         * @param progress progress reporter
         * @throws Exception in case an error occurs during publishing
         */
        private void processSessionFile(String type, INmeEventReader<INmeDataChangeEvent> events,
                INmeEventPublisherSession[] publisSessions, INmeProgressReporter progress) throws Exception {
            try {
                // Each event type gets its own subtask, named after the type.
                final INmeProgressReporter pr = progress.createSubtask(type);
                pr.taskStarted();

                // Forward the records
                long total = events.getCount();
                long idx = 0;
                int batchIdx = 0;
                // One buffer is reused for every full batch of this type.
                INmeDataChangeEvent[] eventBatch = new INmeDataChangeEvent[PUBLISH_BATCH_SIZE];
                for (INmeDataChangeEvent event : events) {
                    eventBatch[batchIdx] = event;
                    ++batchIdx;
                    // With a batch size of 100 and 250 events, full batches go out after events
                    // 100 and 200 and progress reads "100/250", then "200/250"; the remaining 50
                    // are sent below.
                    if (batchIdx == PUBLISH_BATCH_SIZE) {
                        for (INmeEventPublisherSession p : publisSessions) {
                            // Each batch is offered to the sessions in the order of the publishers
                            // array before the next event is read.
                            p.publish(Arrays.asList(eventBatch), evalCtx);
                        }
                        idx += batchIdx;
                        batchIdx = 0;
                        pr.setDetail(MessageFormat.format("{0}/{1}", idx, total));
                        pr.setVolumeMeasure(idx);
                    }
                }
                if (batchIdx > 0) {
                    // The copy holds only the filled slots, so the final list contains no stale or
                    // null entries left in the buffer.
                    INmeDataChangeEvent[] lastBatch = new INmeDataChangeEvent[batchIdx];
                    System.arraycopy(eventBatch, 0, lastBatch, 0, batchIdx);
                    for (INmeEventPublisherSession p : publisSessions) {
                        p.publish(Arrays.asList(lastBatch), evalCtx);
                    }
                    idx += batchIdx;
                }
                // After the tail batch the detail switches to the grand total, e.g. "250 records".
                pr.setDetail(MessageFormat.format("{0} records", idx));
                pr.setVolumeMeasure(idx);
                pr.taskFinished();
            } finally {
                // Disposed even when publishing fails, so each type's reader is released before
                // the exception leaves.
                events.dispose();
            }
        }
    }

}
