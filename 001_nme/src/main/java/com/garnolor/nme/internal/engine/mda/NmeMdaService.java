/*
 * Gives access to the engine's MDA features. It builds publish actions and proxy and validation
 * services, and exposes model statistics, task lookup and a view of the model's master views and
 * entities. The model view caches no collections; every call looks up the engine's current data
 * model.
 */
package com.garnolor.nme.internal.engine.mda;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.nme.core.INmeEngine;
import com.garnolor.nme.core.exec.INmeTaskHandle;
import com.garnolor.nme.core.mda.INmeMdaPublishAction;
import com.garnolor.nme.core.mda.INmeMdaService;
import com.garnolor.nme.core.mda.INmeMdaValidationsService;
import com.garnolor.nme.core.mda.api.IMdmServiceApi;
import com.garnolor.nme.core.model.INmeDatasetEntity;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeMasterView;
import com.garnolor.nme.core.model.statistics.INmeModelStatistics;

import java.util.Collection;

public class NmeMdaService implements INmeMdaService {

    private final INmeEngine engine;
    private final INmeServiceModel model;

    public NmeMdaService(INmeEngine engine) {
        this.engine = engine;

        // Each getter goes through engine.getModels() on every call, so a replaced data model is
        // seen without rebuilding this service.
        model = new INmeServiceModel() {
            @Override
            public Collection<INmeMasterView> getMasterViews() {
                return engine.getModels().getDataModel().getMasterModel().getMasterViews();
            }

            @Override
            public Collection<INmeInstanceEntity> getInstanceEntities() {
                return engine.getModels().getDataModel().getInstanceLayer().getEntities();
            }

            @Override
            public Collection<INmeDatasetEntity> getDatasetEntities() {
                return engine.getModels().getDataModel().getDatasetLayer().getEntities();
            }
        };
    }

    @Override
    public INmeMdaPublishAction createPublishAction(IIdentity identity) {
        // Uses the constructor without parameters, so publish tasks started through this action
        // get no context properties.
        return new NmeMdaPublishAction(engine, identity);
    }

    @Override
    public IMdmServiceApi getNmeProxyService() {
        // A new instance is created on every call, as in getValidationsService.
        return new MdmServiceApi(engine);
    }

    @Override
    public INmeMdaValidationsService getValidationsService() {
        return new NmeMdaValidationService(engine);
    }

    @Override
    public INmeModelStatistics getModelStatistics() {
        // Returns null instead of throwing when the engine has no data model.
        return engine.getDataModel() != null ? engine.getDataModel().getModelStatistics() : null;
    }

    @Override
    public INmeTaskHandle getTaskById(long taskId) {
        // Task lookup goes directly to the engine's executor.
        return engine.getTaskExecutor().getTaskById(taskId);
    }

    @Override
    public INmeServiceModel getModel() {
        return model;
    }
}
