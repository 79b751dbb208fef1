/*
 * Keeps settings for a history-aware persistence factory but never builds a layer: createLayer
 * always throws UnsupportedOperationException pointing to HistoryPlugin. The wrapped factory and
 * the table list are only stored and handed back by their accessors.
 */
package com.garnolor.nme.persistence.history;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.persistence.INmePersistenceLayer;
import com.garnolor.nme.core.persistence.INmePersistenceLayerFactory;
import com.garnolor.nme.persistence.NmeBasePersistenceFactory;

/**
 * Obsolete persistence factory; creating a layer is no longer supported.
 */
public class VersionedPersistenceFactory extends NmeBasePersistenceFactory implements INmePersistenceLayerFactory {
    private INmePersistenceLayerFactory persistence;
    private String[] historizedTables = new String[0];
    @Override
    public INmePersistenceLayer createLayer(INmeConfigContext ctx) {
        throw new UnsupportedOperationException(getClass().getName() + " is no longer supported. Use HistoryPlugin.");
    }

    public INmePersistenceLayerFactory getPersistence() {
        return persistence;
    }

    public void setPersistence(INmePersistenceLayerFactory persistence) {
        this.persistence = persistence;
    }

    public String[] getHistorizedTables() {
        return historizedTables;
    }

    public void setHistorizedTables(String[] historizedTables) {
        // A null array is replaced by an empty one, so getHistorizedTables never returns null.
        if (historizedTables == null) historizedTables = new String[0];
        this.historizedTables = historizedTables;
    }
}
