/*
 * Supplies the default audit filter. Every batch run is audited, and a service call is audited
 * only when the service's group is one of two fixed names. Record reads and writes are never
 * audited. createFilter ignores its arguments and returns one shared instance that has no state.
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
 * Default configuration of Engine. Audits batch operations and calls to "Write services" and 
 * "Special services"; record reads and writes are not audited.
 */
public class AuditDefault implements INmeAuditFilterConfig {

	/**
	 * One instance with no state; every createFilter call hands out this same object.
	 */
	public static final INmeAuditFilter FILTER = new AuditDefaultImpl();
	
	@Override
	public INmeAuditFilter createFilter(INmeDataModel dataModel, INmeBatchInterface batchInterface,
			INmeServiceExecutor serviceEngine, INmeConfigContext configCtx) {
		return FILTER;
	}
	
	/**
	 * Implementation of filter - do not audit READ operations
	 */
	private static class AuditDefaultImpl implements INmeAuditFilter {

		@Override
		public boolean shouldAuditRunBatch(final IIdentity identity, final INmeBatchOperation batchOp, final NmeTaskMetadata taskMetadata) {
			return true;
		}
		
		@Override
		public boolean shouldAuditCallService(final IIdentity identity, final INmeService service) {
			// Groups are compared exactly and with case. A group spelled "Write Services" with a
			// capital S, or any other group, is not audited. The constant sits on the left of
			// equals, so a null group gives false rather than throwing.
			return ("Special services".equals(service.getGroup()) || "Write services".equals(service.getGroup()));
		}

		@Override
		public boolean shouldAuditReadRecord(final IIdentity identity, final INmeRecordBase record) {
			// Reads and writes both answer false for every identity and record, so only batch runs
			// and the two service groups produce audit entries.
			return false;
		}

		@Override
		public boolean shouldAuditWriteRecord(final IIdentity identity, final INmeBatchInstanceRecord record) {
			return false;
		}		
	}
}
