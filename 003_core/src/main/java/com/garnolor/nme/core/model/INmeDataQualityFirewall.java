/*
 * Creates data quality firewall services, one per operation: cleansing for an instance entity, and
 * merging, identifying, master identifying and validating for a master entity. Each service makes
 * a request for a given identity. Cleanse and validate requests create records and then run
 * through execute; both are disposable handlers.
 */
package com.garnolor.nme.core.model;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.dqc.commons.shareddata.IDisposableHandler;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.events.INmeMasterRecordEvent;
import com.garnolor.nme.core.model.trans.INmeMutableInstanceRecord;
import com.garnolor.nme.core.model.trans.INmeMutableMasterRecord;

import java.util.Collection;

public interface INmeDataQualityFirewall {
    INmeDqfCleanseService createCleanseService(INmeInstanceEntity instEntity);

    INmeDqfMergeService createMergingService(INmeMasterEntity masterEntity);

    INmeIdentifyFirewall.INmeDqfIdentifyService createIdentifyService(INmeMasterEntity masterEntity);

    INmeIdentifyFirewall.INmeDqfMasterIdentifyService createMasterIdentifyService(INmeMasterEntity masterEntity);

    INmeDqfValidateService createValidateService(INmeMasterEntity masterEntity);

    interface INmeDqfCleanseService {
        INmeDqfCleanseRequest createRequest(IIdentity identity) throws NmeException;
    }

    interface INmeDqfValidateService {
        INmeDqfValidateRequest createRequest(IIdentity identity) throws NmeException;
    }

    interface INmeDqfMergeService {
        /**
         * A merge request is built from record ids, a version number and an identity, and its
         * execute returns a master record event instead of creating records first.
         */
        INmeDataQualityFirewall.INmeDqfMergeRequest createRequest(Collection<Long> ids, long version, IIdentity identity);
    }

    interface INmeDqfMergeRequest {
        INmeMasterRecordEvent execute() throws NmeException;
    }

    interface INmeDqfCleanseRequest extends INmeDataQualityFirewall.INmeDqfRequest {

        void execute() throws NmeException;
    }

    interface INmeDqfValidateRequest extends IDisposableHandler {

        INmeMutableMasterRecord createRecord() throws NmeException;

        void execute() throws NmeException;
    }

    /**
     * Base for requests that build instance records tied to a source system; cleanse requests and
     * identify requests both extend it.
     */
    interface INmeDqfRequest extends IDisposableHandler {
        INmeMutableInstanceRecord createRecord(INmeSourceSystem sourceSystem) throws NmeException;
    }
}
