/*
 * Handles a purge service request by running a load task whose prepare step passes the request, a
 * transaction, a history purge action and a shared map of processed-record info to prepareData.
 * The same purge action is executed from the afterSuccess hook. Once invokeSync is done with the
 * task, a callback writes every collected record info into the response element. The record map is
 * the state shared by the restart record processor, prepareData and that response callback.
 */
package com.garnolor.nme.internal.engine.services.handlers.purge;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.exec.INmeExecutor;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.exec.INmeTaskExecutionContext;
import com.garnolor.nme.core.exec.INmeTaskRunnable;
import com.garnolor.nme.core.exec.NmeTaskMetadata;
import com.garnolor.nme.core.exec.NmeTaskSource;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.batch.IProcessedRecordInfo;
import com.garnolor.nme.core.plugin.history.INmeHistory;
import com.garnolor.nme.core.plugin.history.INmeHistoryModel;
import com.garnolor.nme.core.security.INmeServiceRequestInfo;
import com.garnolor.nme.internal.engine.exec.NmeLoadTaskRunnableBase;
import com.garnolor.nme.internal.engine.services.handlers.ServiceUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaSequence;
import org.w3c.dom.Element;

class ProcessPurgeSyncService extends ProcessPurgeServiceBase {

    /**
     * History passed to createPurgeAction on every request, so each call gets its own purge
     * action.
     */
    private final INmeHistory history;
    
    ProcessPurgeSyncService(String name, INmeDataModel model, INmeExecutor executor, INmeHistory history) {
        super(name, model, executor);
        this.history = history;
    }
    
    @Override
    public void execute(Element request, final Element response, INmeServiceRequestInfo requestInfo) throws NmeException {
        // The task source tags the run as a service call with the caller's identity and the
        // service name.
        NmeTaskSource tsrc = new NmeTaskSource("service_call", requestInfo.getIdentity());
        tsrc.setAttribute("SERVICE_NAME", name);
        NmeTaskMetadata nmd = new NmeTaskMetadata(name, typeId, NmeTaskMetadata.NmeTaskType.RW_WS, tsrc, "CONSOLIDATION");
        
        // Keyed by record id, so a record reported twice keeps only its last info.
        final Map<Long, IProcessedRecordInfo> recInfoList = new HashMap<>();
        
        // Created before the runnable so that prepare and afterSuccess share one action instance.
        final INmeHistoryModel.INmeHistoryPurgeAction historyPurgeAction = createPurgeAction(history);

        INmeTaskRunnable run = new NmeLoadTaskRunnableBase(model, new ProcessPurgeRestartRecordProcessor(recInfoList)) {
            @Override
            protected void prepare(INmeBatchTransaction transaction, INmeProgressReporter progress, INmeTaskExecutionContext ctx) throws NmeException {
                prepareData(request, recInfoList, historyPurgeAction, transaction, progress.createSubtask("Processing data"));
            }
            
            @Override
            protected void afterSuccess(INmeProgressReporter progress) throws NmeException {
                historyPurgeAction.execute();
            }
        };
        invokeSync(nmd, run, () -> ServiceUtil.appendProcessedRecordsInfo(response, recInfoList.values()));
    }

    @Override
    public void createResponseSchema(XmlSchema schema, XmlSchemaComplexType schemaType) {
        XmlSchemaSequence sequence = new XmlSchemaSequence();
        // The result list is added into a sequence that is set as the response type's particle.
        schemaType.setParticle(sequence);
        ServiceUtil.addResultListToResponseSchema(schema, sequence);
    }
}
