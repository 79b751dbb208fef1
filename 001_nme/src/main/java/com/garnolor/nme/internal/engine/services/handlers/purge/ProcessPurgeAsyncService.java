/*
 * Starts a purge as a background task and answers at once with the task's ID. execute builds task
 * metadata that names the caller and this service, then wraps the purge in a load task runnable.
 * Its prepare step fills the record map and the history purge action from the request XML and
 * stores the map as the task's async result. Its afterSuccess step runs the history purge action.
 * The same map is also handed to the restart record processor. The response schema declares
 * exactly one string taskId element.
 */
package com.garnolor.nme.internal.engine.services.handlers.purge;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.exec.INmeExecutor;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.exec.INmeTaskExecutionContext;
import com.garnolor.nme.core.exec.INmeTaskHandle;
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
import com.garnolor.nme.internal.engine.services.WsdlBuilder;
import com.garnolor.nme.internal.engine.services.handlers.ServiceUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaSequence;
import org.apache.ws.commons.schema.constants.Constants;
import org.w3c.dom.Element;

/**
 * Implementation of {@code processPurgeAsync} service. This service asynchronously performs purge specified by the
 * input XML. Result of the service is the task ID, which can be used to fetch results of the purge using
 * {@code processPurgeAsyncGet} service.
 *
 */
class ProcessPurgeAsyncService extends ProcessPurgeServiceBase {

    /**
     * Passed to createPurgeAction on every execute call, so each call gets its own history purge
     * action.
     */
    private final INmeHistory history;

    ProcessPurgeAsyncService(String name, INmeDataModel model, INmeExecutor executor, INmeHistory history) {
        super(name, model, executor);
        this.history = history;
    }

    /**
     * The group creator passes this value to the AsyncGet service, which receives it as its async
     * type ID.
     */
    public String getTypeId() {
        return typeId;
    }

    @Override
    public void execute(Element request, Element response, INmeServiceRequestInfo requestInfo) throws NmeException {
        NmeTaskSource tsrc = new NmeTaskSource("service_call", requestInfo.getIdentity());
        tsrc.setAttribute("SERVICE_NAME", name);
        NmeTaskMetadata nmd = new NmeTaskMetadata(name, typeId, NmeTaskMetadata.NmeTaskType.RW_WS, tsrc,
                "CONSOLIDATION");

        // Keyed by record ID and local to one call. prepareData, the restart record processor and
        // storeAsyncResult all receive this same instance.
        Map<Long, IProcessedRecordInfo> recInfoList = new HashMap<Long, IProcessedRecordInfo>();

        // Created on the calling thread before the task is submitted, but executed only later,
        // from afterSuccess inside the task.
        final INmeHistoryModel.INmeHistoryPurgeAction historyPurgeAction = createPurgeAction(history);

        INmeTaskRunnable run = new NmeLoadTaskRunnableBase(model, new ProcessPurgeRestartRecordProcessor(recInfoList)) {

            @Override
            protected void prepare(INmeBatchTransaction transaction, INmeProgressReporter progress,
                    INmeTaskExecutionContext ctx) throws NmeException {
                // request and the two locals are captured from execute. This step runs when the
                // executor starts the task, not during execute.
                prepareData(request, recInfoList, historyPurgeAction, transaction,
                        progress.createSubtask("Processing data"));
                storeAsyncResult(ctx, recInfoList);
            }

            @Override
            protected void afterSuccess(INmeProgressReporter progress) throws NmeException {
                historyPurgeAction.execute();
            }

        };

        // invokeAsync gives back a handle without waiting for the task, so the response can carry
        // only its ID.
        INmeTaskHandle taskHande = executor.invokeAsync(nmd, run);

        ServiceUtil.appendTextElement(response, "taskId", Long.toString(taskHande.getId()));
    }

    @Override
    public void createResponseSchema(XmlSchema schema, XmlSchemaComplexType schemaType) {
        XmlSchemaSequence sequence = new XmlSchemaSequence();
        schemaType.setParticle(sequence);
        sequence.getItems().add(WsdlBuilder.createSchemaElement("taskId", Constants.XSD_STRING, 1L, 1L));
    }

}
