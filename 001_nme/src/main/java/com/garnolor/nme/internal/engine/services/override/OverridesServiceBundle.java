/*
 * Registers the eight override endpoints: get, set, delete and delete-all, each in an instance and
 * a master form. Every endpoint gets its own OverridesService built from the same executor and
 * data model. All of them share one OverrideSchemaFactory, which holds only constant names and can
 * safely be reused. The returned list keeps the order in which the services are added.
 */
package com.garnolor.nme.internal.engine.services.override;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.exec.INmeExecutor;
import com.garnolor.nme.core.model.INmeModels;
import com.garnolor.nme.core.security.INmeSecurity;
import com.garnolor.nme.core.services.INmeAccessControlHandlerConfig;
import com.garnolor.nme.core.services.INmeService;
import com.garnolor.nme.core.services.INmeServiceCreator;
import com.garnolor.nme.internal.engine.manual.OverridesService;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Creates all override services.
 */
public class OverridesServiceBundle implements INmeServiceCreator {
	public Collection<INmeService> createServices(INmeModels models, INmeExecutor executor,
	                                              INmeSecurity security, INmeAccessControlHandlerConfig.INmeAccessControlHandler accessHandler,
	                                              INmeConfigContext ctx) {
		// One factory instance is enough because it has no mutable state. Every service asks it
		// for schema elements when its schema is generated.
		OverrideSchemaFactory overrideSchemaFactory = new OverrideSchemaFactory();
		Collection<INmeService> ret = new ArrayList<>();
		// A new OverridesService is created for each endpoint, so no OverridesService instance is
		// shared between services. The executor and models.getDataModel() passed in are the same
		// for all of them.
		ret.add(new GetInstanceOverridesServiceImpl(new OverridesService(executor, models.getDataModel()), overrideSchemaFactory));
		ret.add(new DeleteInstanceOverridesServiceImpl(new OverridesService(executor, models.getDataModel()), overrideSchemaFactory));
		ret.add(new DeleteAllInstanceOverridesServiceImpl(new OverridesService(executor, models.getDataModel()), overrideSchemaFactory));
		ret.add(new SetInstanceOverridesServiceImpl(new OverridesService(executor, models.getDataModel()), overrideSchemaFactory));
		ret.add(new GetMasterOverridesServiceImpl(new OverridesService(executor, models.getDataModel()), overrideSchemaFactory));
		ret.add(new SetMasterOverridesServiceImpl(new OverridesService(executor, models.getDataModel()), overrideSchemaFactory));
		ret.add(new DeleteMasterOverridesServiceImpl(new OverridesService(executor, models.getDataModel()), overrideSchemaFactory));
		ret.add(new DeleteAllMasterOverridesServiceImpl(new OverridesService(executor, models.getDataModel()), overrideSchemaFactory));
		return ret;
	}
}
