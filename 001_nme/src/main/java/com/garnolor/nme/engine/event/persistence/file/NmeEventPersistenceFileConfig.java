/*
 * Config holding a directory path that builds file-based event persistence for data-change events.
 */
package com.garnolor.nme.engine.event.persistence.file;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.events.process.INmeDataChangeEventFormat.INmeDataChangeEvent;
import com.garnolor.nme.engine.event.persistence.INmeEventHandlerPersistenceConfig;
import com.garnolor.nme.engine.event.persistence.INmeEventPersistence;
import lombok.Getter;
import lombok.Setter;

import java.util.function.Function;

@Getter
@Setter
public class NmeEventPersistenceFileConfig implements INmeEventHandlerPersistenceConfig<INmeDataChangeEvent> {

    /**
     * Directory handed unchanged to the persistence this config creates; Lombok generates its
     * getter and setter, and it stays null until set.
     */
    private String dir;

    @Override
    public INmeEventPersistence<INmeDataChangeEvent> createPersistence(INmeConfigContext ctx, ILogger logger,
                                                                       Function<String, ISerializer<INmeDataChangeEvent>> serializerFn) throws NmeException {
        // Each call builds a new persistence over the same directory, passing through the context,
        // logger and the function that supplies serializers.
        return new NmeEventPersistenceFile<>(dir, serializerFn, logger, ctx);
    }

}
