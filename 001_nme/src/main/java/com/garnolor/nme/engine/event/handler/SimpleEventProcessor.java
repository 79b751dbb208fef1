/*
 * Builds a processor that publishes each session's events as a single batch, without using the
 * data model. For every session it opens one publisher session per configured publisher. It reads
 * all event types in sorted order and concatenates their readers into one iterable. That iterable
 * goes to each publisher session in turn, with the readers reset in between. Readers are disposed
 * and publisher sessions closed in a finally block, whether or not publishing succeeds.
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
import com.garnolor.nme.io.DisposableHolder;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Configuration for simple event processor
 *
 */
public class SimpleEventProcessor implements INmeEventProcessorConfig {

    @Override
    public INmeEventProcessor<INmeDataChangeEvent> createRuntime(INmeEventPublisherRuntime[] publishers, ILogger logger, INmeDataModel model) {

        return new NmeSimpleEventProcRuntime(publishers, logger);
    }

    private static class NmeSimpleEventProcRuntime implements INmeEventProcessor<INmeDataChangeEvent> {

        /**
         * A single execution context is shared by every publisher session this runtime creates.
         */
        private final IExpressionExecutionContext execCtx = new SimpleExpressionExecutionContext();

        private final IExpressionEvaluationContext evalCtx = IExpressionEvaluationContext.EMPTY;

        private final INmeEventPublisherRuntime[] publishers;

        private final ILogger logger;

        public NmeSimpleEventProcRuntime(INmeEventPublisherRuntime[] publishers, ILogger logger) {
            this.logger = logger;
            this.publishers = publishers;
        }

        /**
         * Any exception from reading or publishing reaches the caller as NmeException.
         */
        @Override
        public void publish(INmeEventSession<INmeDataChangeEvent> session, INmeProgressReporter progress) throws NmeException {
            try {
                publishInner(session, progress);
            } catch (Exception e) {
                throw new NmeException(e);
            }
        }

        private void publishInner(INmeEventSession<INmeDataChangeEvent> session, INmeProgressReporter progress) throws Exception {

            // The array is created before the try so the finally block closes exactly the sessions
            // already opened, skipping null slots.
            INmeEventPublisherSession[] publishSessions = new INmeEventPublisherSession[publishers.length];

            // The list lives outside the try so the readers opened before a failing getEvents are
            // still disposed.
            List<INmeEventReader<INmeDataChangeEvent>> eventReaders = new ArrayList<>();

            try {
                progress.taskStarted();
                for (int j = 0; j < publishSessions.length; j++) {
                    publishSessions[j] = publishers[j].createSession(execCtx);
                }

                List<String> eventTypes = session.getEventTypes();

                // Sorting fixes the order of types in the batch by String natural order. For
                // example, types "Order" and "customer" yield the "Order" events first, because
                // uppercase sorts before lowercase.
                Collections.sort(eventTypes);

                for (String et : eventTypes) {
                    eventReaders.add(session.getEvents(et));
                }

                // The concatenation is a lazy view: iterating it drains each reader in sorted type
                // order before moving to the next.
                Iterable<INmeDataChangeEvent> eventBatch = Iterables.concat(eventReaders);

                for (INmeEventPublisherSession p : publishSessions) {
                    p.publish(eventBatch, evalCtx);

                    // Readers are reset after each publisher, so the next publisher iterates the
                    // same batch view from the start.
                    for (INmeEventReader<INmeDataChangeEvent> eventReader : eventReaders) {
                        eventReader.reset();
                    }
                }
                progress.taskFinished();
            } finally {
                // Readers are disposed before the publisher sessions are closed.
                DisposableHolder.safeDispose(eventReaders);

                // close all publishers
                for (INmeEventPublisherSession p : publishSessions) {
                    if (p != null) {
                        // Each close has its own try so one failing close does not leave the other
                        // sessions open or hide an exception from the publishing block.
                        try {
                            p.close();
                        } catch (Throwable t) {
                            logger.fatal("Closing the publisher failed", t);
                        }
                    }
                }
            }
        }
    }
}
