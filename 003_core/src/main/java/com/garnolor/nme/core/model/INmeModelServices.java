/*
 * Defines consolidation preview. A preview service creates requests for an identity, optionally
 * with a list of consolidation actions to break on. A request exposes its batch transaction and
 * runs through execute. It is also the preview result, so the output instance and master record
 * events for an entity are read from the same object. Requests are disposable handlers.
 */
package com.garnolor.nme.core.model;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.dqc.commons.shareddata.IDisposableHandler;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.events.INmeInstanceRecordEvent;
import com.garnolor.nme.core.events.INmeMasterRecordEvent;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;

import java.util.Collection;
import java.util.List;

public interface INmeModelServices {

    public INmePreviewService createPreviewService();

    public interface INmePreviewService {

        public INmePreviewRequest createRequest(IIdentity identity) throws NmeException;

        public INmePreviewRequest createRequest(IIdentity identity,
                List<INmeConsolidationAction> breakOnActions) throws NmeException;
    }

    public interface INmePreviewResult {

        public Collection<INmeInstanceRecordEvent> getOutputInstances(INmeInstanceEntity instanceEntity) throws NmeException;

        public Collection<INmeMasterRecordEvent> getOutputMasters(INmeMasterEntity instanceEntity) throws NmeException;

    }

    public interface INmePreviewRequest extends IDisposableHandler, INmePreviewResult {

        public INmeBatchTransaction getTransaction();

        public void execute() throws NmeException;
    }

}
