/*
 * Shows what a purge would do without running it as a task. execute fills a preview request's
 * transaction from the request XML, using the same prepareData as the other purge services. In
 * place of history it passes a dummy purge action, and it passes a dummy progress reporter. It
 * then runs the preview and writes the outcome into the response. Both the output and the response
 * schema come from the shared preview helper.
 */
package com.garnolor.nme.internal.engine.services.handlers.purge;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.exec.INmeExecutor;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeModelServices;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.batch.IProcessedRecordInfo;
import com.garnolor.nme.core.security.INmeServiceRequestInfo;
import com.garnolor.nme.internal.engine.services.handlers.rw.NmeServicePreviewUtil;
import com.garnolor.nme.io.DisposableHolder;

import java.util.HashMap;
import java.util.Map;

import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.w3c.dom.Element;

/**
 * Implementation of {@code processPurgePreview} service. This service output preview of purge specified by the input
 * XML.
 *
 */
class ProcessPurgePreviewService extends ProcessPurgeServiceBase {

    ProcessPurgePreviewService(String name, INmeDataModel model, INmeExecutor executor) {
        super(name, model, executor);
    }

    @Override
    public void execute(Element request, Element response, INmeServiceRequestInfo requestInfo) throws NmeException {
        Map<Long, IProcessedRecordInfo> recInfoList = new HashMap<Long, IProcessedRecordInfo>();

        INmeModelServices.INmePreviewService previewService = model.getModelServices().createPreviewService();

        // The preview request is tied to the caller's identity and owns the transaction that
        // prepareData fills.
        INmeModelServices.INmePreviewRequest previewReq = previewService.createRequest(requestInfo.getIdentity());
        try {
            INmeBatchTransaction transaction = previewReq.getTransaction();

            // No history is given to this service, so the dummy action stands in for the real
            // history purge.
            prepareData(request, recInfoList, HISTORY_DUMMY_PURGE, transaction, INmeProgressReporter.DUMMY);

            previewReq.execute();

            NmeServicePreviewUtil.output(model, previewReq, response, false);
        }
        finally {
            // Runs on every path, so the preview request is disposed even when prepareData or
            // execute throws.
            DisposableHolder.safeDispose(previewReq);
        }
    }

    @Override
    public void createResponseSchema(XmlSchema schema, XmlSchemaComplexType schemaType) {
        NmeServicePreviewUtil.createResponseSchema(schema, schemaType);
    }

}
