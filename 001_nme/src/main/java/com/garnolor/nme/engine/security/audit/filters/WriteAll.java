/*
 * Audit filter configuration that serves as its own filter: createFilter ignores the data model
 * and context, and every written record is reported as one to audit.
 */
package com.garnolor.nme.engine.security.audit.filters;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.batch.INmeBatchInterface;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.security.INmeAuditFilterConfig;
import com.garnolor.nme.core.services.INmeServiceExecutor;
import com.garnolor.nme.engine.security.audit.NmeAuditFilterBase;

/**
 * An {@link INmeAuditFilterConfig audit filter} which matches all written records.
 */
public class WriteAll extends NmeAuditFilterBase implements INmeAuditFilterConfig {

    @Override
    public INmeAuditFilter createFilter(INmeDataModel dataModel, INmeBatchInterface batchInterface, INmeServiceExecutor serviceEngine, INmeConfigContext configCtx) {
        // Returning this works because the class both configures and performs the filtering and
        // declares no fields of its own.
        return this;
    }

    @Override
    public boolean shouldAuditWriteRecord(IIdentity identity, INmeBatchInstanceRecord batchRec) {
        return true;
    }
}
