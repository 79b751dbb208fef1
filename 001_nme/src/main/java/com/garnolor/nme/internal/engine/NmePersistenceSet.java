/*
 * Holds the engine's main persistence layer plus any extra layers keyed by their data storage
 * unique key. It passes startup, stop and online control commands on to the layers. The main layer
 * is always started and stopped. That happens only once when it is also registered in the map, so
 * it never receives a duplicate call. Online commands and getPersistenceLayers see only registered
 * layers.
 */
package com.garnolor.nme.internal.engine;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.persistence.INmePersistenceLayer;
import com.garnolor.nme.core.persistence.INmePersistenceSet;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class NmePersistenceSet implements INmePersistenceSet {
    
    private final INmePersistenceLayer mainEnginePersistence;
    /**
     * Maps each layer's data storage unique key to its layer. Only layers passed to
     * registerPersistence are in here.
     */
    private final Map<String, INmePersistenceLayer> persistences = new HashMap<>();
    
    public NmePersistenceSet(final INmePersistenceLayer mainEnginePersistence) {
        this.mainEnginePersistence = mainEnginePersistence;
    }

    public void registerPersistence(final INmePersistenceLayer persistence, final INmeConfigContext ctx) throws NmeConfigException {
        // put runs before the check, so a clashing layer has already replaced the old one in the
        // map when the exception is thrown. Registering the same instance twice is accepted.
        final INmePersistenceLayer old = persistences.put(persistence.getDataStorageUniqueKey(), persistence);
        if (old != null && old != persistence) {
            throw new NmeConfigException(ctx, "Duplicate persistences " + persistence.getDataStorageUniqueKey());
        }
    }

    public INmePersistenceLayer getMainEnginePersistence() {
        return mainEnginePersistence;
    }

    @Override
    public Collection<INmePersistenceLayer> getPersistenceLayers() {
        // A read-only live view, so layers registered later also show up in it. The main layer
        // appears here only if it was registered.
        return Collections.unmodifiableCollection(persistences.values());
    }

    void onStartupComplete() throws NmeException {
        for (INmePersistenceLayer p : persistences.values()) {
            p.onStartupComplete();
        }
        // the main persistence may not have been registered explicitly
        if (!persistences.containsValue(mainEnginePersistence)) {
            mainEnginePersistence.onStartupComplete();
        }
    }
    
    void stop() {
        for (INmePersistenceLayer p : persistences.values()) {
            p.stop();
        }
        // Uses the same check as onStartupComplete, so the main layer is stopped exactly once.
        if (!persistences.containsValue(mainEnginePersistence)) {
            mainEnginePersistence.stop();
        }
    }

    @Override
    public void executeOnlineCtlCommand(final String command, final String[] args, final ILogger logger) {
        for (INmePersistenceLayer p : persistences.values()) {
            // Goes through registered layers only. Each layer that does not support the command
            // gets a warning and is skipped, so the remaining layers still receive it.
            if (p.isOnlineCtlCommandSupported(command)) {
                p.executeOnlineCtlCommand(command, args);
            } else {
                logger.warn("Command " + command + " is not supported by " + p.getDataStorageUniqueKey() + ", skipped.");
            }
        }
    }

}
