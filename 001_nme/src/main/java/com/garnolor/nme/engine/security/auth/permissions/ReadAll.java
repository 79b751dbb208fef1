/*
 * Grants read access to every entity type with no column or record limits, and nothing else. Batch
 * runs, service calls and writes keep the base class's denials, and there is no configuration to
 * validate.
 */
package com.garnolor.nme.engine.security.auth.permissions;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.batch.INmeBatchInterface;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.security.INmePermissionConfig;
import com.garnolor.nme.core.security.INmeSecurityReadRestrictions;
import com.garnolor.nme.core.services.INmeServiceExecutor;

/**
 * Permission for reading all from data model.
 *
 */
public class ReadAll extends NmePermissionConfigBase implements INmePermissionConfig {

	@Override
	public void validate(INmeDataModel dataModel, INmeBatchInterface batchInterface, INmeServiceExecutor serviceExecutor,
			INmeConfigContext configCtx) {
		// nothing to validate
	}

	@Override
	public INmeSecurityReadRestrictions getReadEntityRestrictions(INmeEntityBase type) {
		// The argument is ignored, so master and instance entities alike are readable.
		return INmeSecurityReadRestrictions.FULL_ACCESS;
	}

}
