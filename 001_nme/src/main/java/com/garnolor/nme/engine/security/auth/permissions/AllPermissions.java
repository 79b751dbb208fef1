/*
 * Grants every permission check unconditionally: any batch operation may run, any service may be
 * called, and every entity is fully readable and writable. It implements the permission interface
 * directly rather than extending the deny-by-default base, so each of the four checks is written
 * out here, and validate has nothing to inspect.
 */
package com.garnolor.nme.engine.security.auth.permissions;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.batch.INmeBatchInterface;
import com.garnolor.nme.core.batch.INmeBatchOperation;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.security.INmePermissionConfig;
import com.garnolor.nme.core.security.INmeSecurityReadRestrictions;
import com.garnolor.nme.core.security.INmeSecurityWriteRestrictions;
import com.garnolor.nme.core.services.INmeService;
import com.garnolor.nme.core.services.INmeServiceExecutor;

/**
 * Permission config ALL gives permission to run everything (that matters) and to read everything.
 *
 */
public class AllPermissions implements INmePermissionConfig {

	@Override
	public void validate(INmeDataModel dataModel, INmeBatchInterface batchInterface, INmeServiceExecutor serviceExecutor,
			INmeConfigContext configCtx) {
		// nothing to validate
	}

	@Override
	public boolean canRunBatch(INmeBatchOperation batchOperation) {
		return true;
	}

	@Override
	public boolean canCallService(INmeService service) {
		return true;
	}

	@Override
	public INmeSecurityReadRestrictions getReadEntityRestrictions(INmeEntityBase type) {
		// The argument is ignored, so every entity type, null included, gets the shared
		// FULL_ACCESS value with no column or record limits.
		return INmeSecurityReadRestrictions.FULL_ACCESS;
	}

	@Override
	public INmeSecurityWriteRestrictions getWriteEntityRestrictions(INmeInstanceEntity type) {
		return INmeSecurityWriteRestrictions.FULL_ACCESS;
	}

}
