/*
 * Base filter whose four checks each return false, whatever the identity or target. The four
 * checks cover batch runs, service calls, record reads and record writes.
 */
package com.garnolor.nme.engine.security.audit;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.nme.core.batch.INmeBatchOperation;
import com.garnolor.nme.core.exec.NmeTaskMetadata;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.trans.INmeRecordBase;
import com.garnolor.nme.core.security.INmeAuditFilterConfig;
import com.garnolor.nme.core.services.INmeService;

/**
 * The events are filtered out by default, please override only those that are necessary to audit.
 */
public abstract class NmeAuditFilterBase implements INmeAuditFilterConfig.INmeAuditFilter {

    @Override
    public boolean shouldAuditRunBatch(IIdentity identity, INmeBatchOperation batchOp, NmeTaskMetadata taskMetadata) {
        // The identity, batch operation and task metadata are all ignored.
        return false;
    }

    @Override
    public boolean shouldAuditCallService(IIdentity identity, INmeService service) {
        return false;
    }

    @Override
    public boolean shouldAuditReadRecord(IIdentity identity, INmeRecordBase record) {
        // Reads are offered any record base, while the write check below receives only batch
        // instance records.
        return false;
    }

    @Override
    public boolean shouldAuditWriteRecord(IIdentity identity, INmeBatchInstanceRecord record) {
        return false;
    }
}
