/*
 * Creates exactly one identify service for a master entity, with the entity chosen by the
 * inherited prepareService from the models and configuration context. The service is built from
 * that entity, the inherited name, the access handler, the data model and the context, and is
 * returned as an immutable one-element list.
 */
package com.garnolor.nme.internal.engine.services.handlers;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.exec.INmeExecutor;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeModels;
import com.garnolor.nme.core.security.INmeSecurity;
import com.garnolor.nme.core.services.INmeAccessControlHandlerConfig.INmeAccessControlHandler;
import com.garnolor.nme.core.services.INmeService;
import com.garnolor.nme.core.services.INmeServiceCreator;

import java.util.Collection;
import java.util.Collections;

public class IdentifyMasterService extends AbstractIdentifyMasterService implements INmeServiceCreator {

	@Override
	public Collection<INmeService> createServices(INmeModels models, INmeExecutor executor, INmeSecurity security,
			                                      INmeAccessControlHandler accessHandler, INmeConfigContext ctx) throws NmeConfigException {
		// prepareService runs before the service is built; its result supplies the entity the
		// service works on.
		INmeMasterEntity type = prepareService(models, ctx);
		INmeService svc = new IdentifyMasterServiceImpl(type, name, accessHandler, models.getDataModel(), ctx);
		return Collections.<INmeService>singletonList(svc);
	}

}
