/*
 * Entry point to the MDA side: hands out the proxy service API, publish actions bound to an
 * identity, the validations service, model statistics, task lookup by id, and the model's instance
 * entities, master views and dataset entities.
 */
package com.garnolor.nme.core.mda;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.nme.core.exec.INmeTaskHandle;
import com.garnolor.nme.core.mda.api.IMdmServiceApi;
import com.garnolor.nme.core.model.INmeDatasetEntity;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeMasterView;
import com.garnolor.nme.core.model.statistics.INmeModelStatistics;

import java.util.Collection;

public interface INmeMdaService {

    interface INmeServiceModel {
        Collection<INmeInstanceEntity> getInstanceEntities();

        Collection<INmeMasterView> getMasterViews();

        Collection<INmeDatasetEntity> getDatasetEntities();
    }

    IMdmServiceApi getNmeProxyService();

    /**
     * Each call takes the identity the publish action acts for; the returned action type is
     * deprecated.
     */
    INmeMdaPublishAction createPublishAction(IIdentity identity);

    INmeMdaValidationsService getValidationsService();

    INmeModelStatistics getModelStatistics();

    INmeTaskHandle getTaskById(long taskId);

    INmeServiceModel getModel();
}
