/*
 * Allows every batch operation and nothing else: only canRunBatch is overridden, so service calls
 * and entity reads and writes fall back to the base class, which denies them.
 */
package com.garnolor.nme.engine.security.auth.permissions;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.batch.INmeBatchInterface;
import com.garnolor.nme.core.batch.INmeBatchOperation;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.security.INmePermissionConfig;
import com.garnolor.nme.core.services.INmeServiceExecutor;

/**
 * ALL batch operations permission
 *
 */
public class BatchOpsAll extends NmePermissionConfigBase implements INmePermissionConfig {

	@Override
	public void validate(INmeDataModel dataModel, INmeBatchInterface batchInterface, INmeServiceExecutor serviceExecutor,
			INmeConfigContext configCtx) {
		// nothing to validate
	}

	@Override
	public boolean canRunBatch(INmeBatchOperation batchOperation) {
		// No name check is made, so this holds even for operations absent from the batch
		// interface.
		return true;
	}

}
