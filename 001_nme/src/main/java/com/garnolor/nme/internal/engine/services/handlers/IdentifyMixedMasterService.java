/*
 * Creates a single mixed-identify service for one master entity: prepareService resolves the
 * entity from the models, and the implementation receives the configured name, the access handler
 * and the data model. The result is returned as a one-element list.
 */
package com.garnolor.nme.internal.engine.services.handlers;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.exec.INmeExecutor;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeModels;
import com.garnolor.nme.core.security.INmeSecurity;
import com.garnolor.nme.core.services.INmeAccessControlHandlerConfig;
import com.garnolor.nme.core.services.INmeService;
import com.garnolor.nme.core.services.INmeServiceCreator;

import java.util.Collection;
import java.util.Collections;

public class IdentifyMixedMasterService extends AbstractIdentifyMasterService implements INmeServiceCreator {
    
    @Override
    public Collection<INmeService> createServices(
            INmeModels models, INmeExecutor executor, INmeSecurity security, INmeAccessControlHandlerConfig.INmeAccessControlHandler accessHandler, INmeConfigContext ctx)
    throws NmeConfigException {
        INmeMasterEntity type = prepareService(models, ctx);
        INmeService svc = new IdentifyMixedMasterServiceImpl(type, name, accessHandler, models.getDataModel(), ctx);
        return Collections.singletonList(svc);
    }
    
}
