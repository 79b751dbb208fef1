/*
 * Supplies an audit filter that answers yes to every question the engine asks: running a batch
 * operation, calling a service, reading a record and writing a record. createFilter ignores the
 * data model, batch interface, service executor and config context. It always returns the same
 * shared instance, so every configuration that uses this class gets one object.
 */
package com.garnolor.nme.engine.security.audit.filters;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.batch.INmeBatchInterface;
import com.garnolor.nme.core.batch.INmeBatchOperation;
import com.garnolor.nme.core.exec.NmeTaskMetadata;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.trans.INmeRecordBase;
import com.garnolor.nme.core.security.INmeAuditFilterConfig;
import com.garnolor.nme.core.services.INmeService;
import com.garnolor.nme.core.services.INmeServiceExecutor;

/**
 * Audit every executed operation.
 */
public class AuditAll implements INmeAuditFilterConfig {

	/**
	 * The filter holds no fields and reads none of its arguments, so one instance can serve every
	 * caller.
	 */
	public static final INmeAuditFilter FILTER = new AuditAllImpl();
	
	@Override
	public INmeAuditFilter createFilter(INmeDataModel dataModel, INmeBatchInterface batchInterface,
			INmeServiceExecutor serviceEngine, INmeConfigContext configCtx) {
		return FILTER;
	}
	
	/**
	 * Implementation of filter - audit all operations
	 */
	private static class AuditAllImpl implements INmeAuditFilter {

		/**
		 * Each check ignores the identity and the object passed in and returns true, so no
		 * operation is filtered out.
		 */
		@Override
		public boolean shouldAuditRunBatch(final IIdentity identity, final INmeBatchOperation batchOp, final NmeTaskMetadata taskMetadata) {
			return true;
		}
		
		@Override
		public boolean shouldAuditCallService(final IIdentity identity, final INmeService service) {
			return true;
		}

		@Override
		public boolean shouldAuditReadRecord(final IIdentity identity, final INmeRecordBase record) {
			return true;
		}

		@Override
		public boolean shouldAuditWriteRecord(final IIdentity identity, final INmeBatchInstanceRecord record) {
			return true;
		}		
	}
}
