/*
 * Allows calling every service and nothing else: batch runs and entity reads and writes keep the
 * base class's denials, and there is no configuration to validate.
 */
package com.garnolor.nme.engine.security.auth.permissions;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.batch.INmeBatchInterface;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.security.INmePermissionConfig;
import com.garnolor.nme.core.services.INmeService;
import com.garnolor.nme.core.services.INmeServiceExecutor;

/**
 * Permission to run all services.
 *
 */
public class ServicesAll extends NmePermissionConfigBase implements INmePermissionConfig {

	@Override
	public void validate(INmeDataModel dataModel, INmeBatchInterface batchInterface, INmeServiceExecutor serviceExecutor,
			INmeConfigContext configCtx) {
		// nothing to validate
	}

	@Override
	public boolean canCallService(INmeService service) {
		// Returned without looking at the service, so services the executor does not know pass
		// too.
		return true;
	}
}
