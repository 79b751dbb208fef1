/*
 * Builds one traversal service for each master view in the data model, naming each generic plus
 * the view name plus Traversal, so a view named Person gives genericPersonTraversal. A model with
 * no master views yields an empty collection.
 */
package com.garnolor.nme.internal.engine.services.handlers;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.exec.INmeExecutor;
import com.garnolor.nme.core.model.INmeMasterView;
import com.garnolor.nme.core.model.INmeModels;
import com.garnolor.nme.core.security.INmeSecurity;
import com.garnolor.nme.core.services.INmeAccessControlHandlerConfig;
import com.garnolor.nme.core.services.INmeService;
import com.garnolor.nme.core.services.INmeServiceCreator;

import java.util.ArrayList;
import java.util.Collection;

public class GenericTraversalMasterService implements INmeServiceCreator {
	@Override
	public Collection<INmeService> createServices(INmeModels models, INmeExecutor executor, INmeSecurity security,
			INmeAccessControlHandlerConfig.INmeAccessControlHandler accessHandler, INmeConfigContext ctx) {
		Collection<INmeService> ret = new ArrayList<>();
		for (INmeMasterView view : models.getDataModel().getMasterModel().getMasterViews()) {
			ret.add(new TraversalMasterServiceImpl(models, security, "generic" + view.getName() + "Traversal", view, accessHandler));
		}

		return ret;
	}
}
