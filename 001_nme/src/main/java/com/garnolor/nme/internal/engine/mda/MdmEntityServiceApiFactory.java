package com.garnolor.nme.internal.engine.mda;

import com.garnolor.nme.core.INmeEngine;
import com.garnolor.nme.core.mda.api.IMdmEntityServiceApi;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.rdm.sql.parser.RdmExprDatabaseType;

/**
 * Creates instance according to the entity type which the service works with. Instances created by the factory are
 * just an internal implementations of a {@link IMdmEntityServiceApi} interface. It delegates all the method calls
 * to appropriate methods on {@link com.garnolor.nme.core.INmeEngine}.
 */
public class MdmEntityServiceApiFactory {
    /**
     * Created lazily by getInstance.
     */
    private static MdmEntityServiceApiFactory instance = null;

    private MdmEntityServiceApiFactory() {
    }

    /**
     * Picks the implementation from the entity's layer name. It returns null for any layer other
     * than "master", "instance" or "dataset", so callers must handle null.
     */
    public IMdmEntityServiceApi buildEntityServiceApi(INmeEntityBase entity, INmeEngine engine, RdmExprDatabaseType dbType) {
        switch (entity.getEntityId().getLayer()) {
            case "master":
                return new MdmEntityServiceMasterApi(entity, engine, dbType);
            case "instance":
                return new MdmEntityServiceInstanceApi(entity, engine, dbType);
            case "dataset":
                return new MdmEntityServiceDatasetApi(entity, engine, dbType);
            default:
                return null;

        }
    }

    public static MdmEntityServiceApiFactory getInstance() {
        // The null check is outside the lock, so concurrent first calls may each create an
        // instance. The factory holds no state, so any of them works the same way.
        if (instance == null) {
            synchronized (MdmEntityServiceApiFactory.class) {
                instance = new MdmEntityServiceApiFactory();
            }
        }
        return instance;
    }
}
