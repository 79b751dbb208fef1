/*
 * Turns a configured set of root entities into grouping configuration trees and builds a processor
 * that publishes a session's events group by group. createRuntime checks each root against the
 * data model and creates one EventGroupingService. It then passes the resulting root nodes to a
 * runtime. For each root node in turn, the runtime asks the grouping service to split the
 * session's events into groups. Each group then goes through a fresh set of publisher sessions,
 * one per configured publisher, which are closed before the next group starts. The roots set by
 * setRoots are read only when createRuntime runs.
 */
package com.garnolor.nme.engine.event.handler;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.expressions.model.SimpleExpressionExecutionContext;
import com.garnolor.dqc.expressions.model.util.IExpressionEvaluationContext;
import com.garnolor.dqc.expressions.model.util.IExpressionExecutionContext;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.events.Entity;
import com.garnolor.nme.core.events.INmeEventSession;
import com.garnolor.nme.core.events.process.INmeDataChangeEventFormat.INmeDataChangeEvent;
import com.garnolor.nme.core.events.process.INmeEventProcessor;
import com.garnolor.nme.core.events.process.INmeEventProcessorConfig;
import com.garnolor.nme.core.events.process.INmeEventPublisher.INmeEventPublisherRuntime;
import com.garnolor.nme.core.events.process.INmeEventPublisher.INmeEventPublisherRuntime.INmeEventPublisherSession;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.model.INmeDataModel;

import java.util.Collection;

/**
 * Configuration for grouping event processor
 *
 */
public class GroupingEventProcessor implements INmeEventProcessorConfig, HasModelConfig {

    /**
     * Each root's first child entity becomes the top of one grouping tree.
     */
    private Entity[] roots;

    /**
     * Set events root
     * @param roots events root
     */
    public void setRoots(Entity[] roots) {
        this.roots = roots;
    }

    /**
     * The root nodes are built from the roots held at this moment, so a later setRoots does not
     * change runtimes already created. An entity or relationship that does not fit the model fails
     * here with IllegalStateException.
     */
    @Override
    public INmeEventProcessor<INmeDataChangeEvent> createRuntime(INmeEventPublisherRuntime[] publishers, ILogger logger, INmeDataModel model) {

        EventGroupingService eventGroupingService = new EventGroupingService(model, logger);

        Collection<ConfigurationNode> rootNodes = createConfigurationNode(model, this.roots);

        return new NmeGroupingEventProcRuntime(publishers, logger, rootNodes, eventGroupingService);
    }

    private static class NmeGroupingEventProcRuntime implements INmeEventProcessor<INmeDataChangeEvent> {

        /**
         * One execution context is shared by every publisher session this runtime creates, across
         * all groups and sessions.
         */
        private final IExpressionExecutionContext execCtx = new SimpleExpressionExecutionContext();

        private final IExpressionEvaluationContext evalCtx = IExpressionEvaluationContext.EMPTY;

        private final INmeEventPublisherRuntime[] publishers;

        private final EventGroupingService groupingService;

        private final Collection<ConfigurationNode> rootNodes;

        private final ILogger logger;

        public NmeGroupingEventProcRuntime(INmeEventPublisherRuntime[] publishers, ILogger logger,
                                           Collection<ConfigurationNode> rootNodes,
                                           EventGroupingService groupingService) {
            this.logger = logger;
            this.publishers = publishers;
            this.groupingService = groupingService;
            this.rootNodes = rootNodes;
        }

        /**
         * Groups are published in order, and the first failure stops the loop with earlier groups
         * already published. For example, two roots that each yield three groups cause six
         * publishInner calls.
         */
        @Override
        public void publish(INmeEventSession<INmeDataChangeEvent> session, INmeProgressReporter progress) throws NmeException {
            try {
                // each group of events of each root is published separately
                for(ConfigurationNode rootNode : rootNodes) {
                    Iterable<Iterable<INmeDataChangeEvent>> eventGroups =
                            groupingService.groupEvents(session, rootNode);

                    for(Iterable<INmeDataChangeEvent> eventGroup : eventGroups) {
                        publishInner(eventGroup, progress);
                    }
                }

            } catch (Exception e) {
                // Any exception from grouping or publishing, checked or not, reaches the caller as
                // NmeException.
                throw new NmeException(e);
            }
        }

        /**
         * Every publisher receives the same group, one after another, in the order of the
         * publishers array.
         */
        private void publishInner(Iterable<INmeDataChangeEvent> events, INmeProgressReporter progress) throws Exception {

            // The array is created before the try so the finally block can close exactly the
            // sessions already opened; slots left null by a failing createSession are skipped.
            INmeEventPublisherSession[] publishSessions = new INmeEventPublisherSession[publishers.length];

            try {
                progress.taskStarted();
                for (int j = 0; j < publishSessions.length; j++) {
                    publishSessions[j] = publishers[j].createSession(execCtx);
                }

                for (INmeEventPublisherSession p : publishSessions) {
                    p.publish(events, evalCtx);
                }
                // This is reached only when every publisher accepted the group; on failure
                // taskStarted has been reported without a matching taskFinished.
                progress.taskFinished();
            } finally {
                // close all publishers
                for (INmeEventPublisherSession p : publishSessions) {
                    if (p != null) {
                        // Each close has its own try so one failing close does not leave later
                        // sessions open, and its error is logged instead of replacing an exception
                        // from the publishing block.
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
