/*
 * Acts as both the audit filter configuration and the filter it produces. createFilter returns
 * this same object, and its batch check answers true for every batch operation and identity. All
 * other checks are inherited unchanged from NmeAuditFilterBase.
 */
package com.garnolor.nme.engine.security.audit.filters;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.batch.INmeBatchInterface;
import com.garnolor.nme.core.batch.INmeBatchOperation;
import com.garnolor.nme.core.exec.NmeTaskMetadata;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.security.INmeAuditFilterConfig;
import com.garnolor.nme.core.services.INmeServiceExecutor;
import com.garnolor.nme.engine.security.audit.NmeAuditFilterBase;

/**
 * Audit all batch operations.
 */
public class BatchOpsAll extends NmeAuditFilterBase implements INmeAuditFilterConfig {

	@Override
	public INmeAuditFilter createFilter(INmeDataModel dataModel, INmeBatchInterface batchInterface,
			INmeServiceExecutor serviceEngine, INmeConfigContext configCtx) {
		// Returns itself rather than a new object, so any field added to this class would be
		// shared by every holder of the filter.
		return this;
	}

	@Override
	public boolean shouldAuditRunBatch(IIdentity identity, INmeBatchOperation batchOp, NmeTaskMetadata taskMetadata) {
		return true;
	}
	
}
