/*
 * Keeps the configured service name, entity name and master layer name for an identify service,
 * exposed through plain getters and setters. Subclasses call prepareService once these are set: it
 * checks that layer and entity are given, looks the layer up in the model's master model and the
 * entity on that layer, and requires the entity to be a persistent master entity before returning
 * it.
 */
package com.garnolor.nme.internal.engine.services.handlers;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeMasterView;
import com.garnolor.nme.core.model.INmeModels;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.internal.engine.model.NmePersistentMasterEntity;

public abstract class AbstractIdentifyMasterService {
    protected String name;
    protected String entity;
    protected String masterLayer;

    /**
     * The layer and entity names are checked before the lookup uses them, and each lookup result
     * is checked before the next step depends on it. Every failure message carries the names
     * involved and the config context.
     */
    protected INmeMasterEntity prepareService(INmeModels models, INmeConfigContext ctx) throws NmeConfigException {
        NmeConfigUtil.assertNotNull(masterLayer, "Master layer is missing on an identify service", ctx);
        NmeConfigUtil.assertNotNull(entity, "Entity is missing on an identify service", ctx);

        INmeMasterView v = models.getDataModel().getMasterModel().getMasterView(masterLayer);
        NmeConfigUtil.assertNotNull(v, "Master layer \"" + masterLayer + "\" not found.", ctx);
        INmeMasterEntity type = v.getEntity(entity);
        NmeConfigUtil.assertNotNull(type, "Entity \"" + entity + "\" not found on master layer " + masterLayer + ".", ctx);
        // The returned value keeps the interface type INmeMasterEntity, even though the check here
        // requires the persistent implementation class.
        NmeConfigUtil.assertTrue(type instanceof NmePersistentMasterEntity, "Entity " + entity + " on master layer " + masterLayer + " is not a persistent master entity", ctx);

        return type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getMasterLayer() {
        return masterLayer;
    }

    public void setMasterLayer(String masterLayer) {
        this.masterLayer = masterLayer;
    }
}
