package com.garnolor.nme.engine.event.handler.publishers;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.nme.core.events.process.INmeEventPublisher;

/**
 * Base class for event publishers' runtimes with some common methods.
 */
public abstract class NmeEventPublisherRuntimeBase implements  INmeEventPublisher.INmeEventPublisherRuntime {
    /**
     * Shared by all sessions the runtime creates; set once at construction and never replaced.
     */
    private final ILogger logger;

    public NmeEventPublisherRuntimeBase(ILogger logger) {
        this.logger = logger;
    }

    /**
     * Get logger to log warnings or internal progress.
     *
     * @return logger
     */
    public ILogger getLogger() {
        return logger;
    }
}
