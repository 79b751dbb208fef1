/*
 * Factory that builds an event processor for data change events from publisher runtimes that
 * already exist, a logger and the data model.
 */
package com.garnolor.nme.core.events.process;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.nme.core.events.process.INmeDataChangeEventFormat.INmeDataChangeEvent;
import com.garnolor.nme.core.model.INmeDataModel;

public interface INmeEventProcessorConfig {

    INmeEventProcessor<INmeDataChangeEvent> createRuntime(INmeEventPublisher.INmeEventPublisherRuntime[] publishers, ILogger logger, INmeDataModel model);

}
