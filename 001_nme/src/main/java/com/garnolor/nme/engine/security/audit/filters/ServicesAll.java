/*
 * Acts as both the audit filter configuration and its own filter, and marks every service call for
 * auditing, whatever the service or its group. createFilter ignores its arguments and returns this
 * object. The other checks are inherited unchanged from NmeAuditFilterBase.
 */
package com.garnolor.nme.engine.security.audit.filters;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.batch.INmeBatchInterface;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.security.INmeAuditFilterConfig;
import com.garnolor.nme.core.services.INmeService;
import com.garnolor.nme.core.services.INmeServiceExecutor;
import com.garnolor.nme.engine.security.audit.NmeAuditFilterBase;

/**
 * Audit every executed service (including Read services).
 */
public class ServicesAll extends NmeAuditFilterBase implements INmeAuditFilterConfig {

	@Override
	public INmeAuditFilter createFilter(INmeDataModel dataModel, INmeBatchInterface batchInterface,
			INmeServiceExecutor serviceEngine, INmeConfigContext configCtx) {
		// Returns itself, so all holders share this single filter object.
		return this;
	}

	@Override
	public boolean shouldAuditCallService(final IIdentity identity, final INmeService service) {
		// True for every call, including services that the default filter would skip because of
		// their group.
		return true;
	}

}
