/*
 * Acts as both the audit filter configuration and its own filter, and marks every record read for
 * auditing, whatever the layer, record or identity. createFilter ignores its arguments and returns
 * this object. Batch, service and write checks are inherited unchanged from NmeAuditFilterBase.
 */
package com.garnolor.nme.engine.security.audit.filters;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.batch.INmeBatchInterface;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.trans.INmeRecordBase;
import com.garnolor.nme.core.security.INmeAuditFilterConfig;
import com.garnolor.nme.core.services.INmeServiceExecutor;
import com.garnolor.nme.engine.security.audit.NmeAuditFilterBase;

/**
 * Audit every READ operation in all layers.
 */
public class ReadAll extends NmeAuditFilterBase implements INmeAuditFilterConfig {

	@Override
	public INmeAuditFilter createFilter(INmeDataModel dataModel, INmeBatchInterface batchInterface,
			INmeServiceExecutor serviceEngine, INmeConfigContext configCtx) {
		// Returns itself, so every holder of the filter shares this one object.
		return this;
	}

	@Override
	public boolean shouldAuditReadRecord(final IIdentity identity, final INmeRecordBase record) {
		// Answers true for every read, with no test of the record's type or layer.
		return true;
	}

}
