/*
 * Factory that turns the models, the executor, the security object, the access-control handler and
 * the config context into a collection of services, and may fail with NmeException.
 */
package com.garnolor.nme.core.services;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.exec.INmeExecutor;
import com.garnolor.nme.core.model.INmeModels;
import com.garnolor.nme.core.security.INmeSecurity;

import java.util.Collection;

public interface INmeServiceCreator {
    Collection<INmeService> createServices(INmeModels models, INmeExecutor executor, INmeSecurity nmeSecurity, INmeAccessControlHandlerConfig.INmeAccessControlHandler accessControlHandler, INmeConfigContext configContext) throws NmeException;
}
