package com.garnolor.nme.persistence;

import com.garnolor.nme.core.persistence.INmePersistenceLayerFactory;

/**
 * Base of the persistence layer factories: holds the configurable name that
 * INmePersistenceLayerFactory asks for. Without a configured name, the factory's simple class name
 * is used.
 */
public abstract class NmeBasePersistenceFactory implements INmePersistenceLayerFactory {

    private String name;

    @Override
    public String getName() {
        // With no name set, a CsvPersistenceFactory answers "CsvPersistenceFactory"; every
        // subclass shares this fallback.
        return name != null ? name : getClass().getSimpleName();
    }

    public void setName(String name) {
        this.name = name;
    }
}
