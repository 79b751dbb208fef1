package com.garnolor.nme.engine.event.persistence;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeException;

import java.util.function.Function;

/**
 * Configuration for event persistence.
 *
 * @param <EVENT_TYPE> event type
 */
public interface INmeEventHandlerPersistenceConfig<EVENT_TYPE> {

    /**
     * Creates event persistence object according to this configuration.
     * @param context context
     * @param logger logger
     * @param serializerFactory serializer factory returning serializer for event type
     * @return event persistence object
     * @throws NmeException on error
     */
    INmeEventPersistence<EVENT_TYPE> createPersistence(INmeConfigContext context, ILogger logger, Function<String, ISerializer<EVENT_TYPE>> serializerFactory) throws NmeException;

}
