/*
 * Base for services that report the outcome of an asynchronous write task by its numeric id. A
 * subclass fixes the task type id, and execute answers only for tasks of that type; any other id,
 * or an id with no task, is reported with status NOT_FOUND. For a task that finished successfully,
 * the list of processed records is read back from the task's stored bytes; for a failed task, its
 * result code and exception message are returned. The request and response schemas describe
 * exactly these elements.
 */
package com.garnolor.nme.internal.engine.services.handlers;

import com.garnolor.dqc.commons.serialize.Serialize;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.nme.core.exec.INmeExecutor;
import com.garnolor.nme.core.exec.INmeTaskHandle;
import com.garnolor.nme.core.exec.NmeTaskProcessStatus;
import com.garnolor.nme.core.model.batch.IProcessedRecordInfo;
import com.garnolor.nme.core.security.INmeServiceRequestInfo;
import com.garnolor.nme.internal.engine.services.WsdlBuilder;
import com.garnolor.nme.internal.engine.services.handlers.rw.ProcessRecordInfoHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaSequence;
import org.apache.ws.commons.schema.constants.Constants;
import org.w3c.dom.Element;

public abstract class GetAsyncResultServiceBase extends NmeServiceBase {
	private final String asyncTypeId;

	public GetAsyncResultServiceBase(String name, String asyncTypeId, boolean isDataService, INmeExecutor executor) {
		super(name, "Write services", isDataService, executor);
		this.asyncTypeId = asyncTypeId;
	}

	/**
	 * The response always carries status; id, typeId and result appear only for a task that is
	 * found, which is why the response schema marks them optional.
	 */
	@Override
	public void execute(Element input, Element response, INmeServiceRequestInfo requestInfo) {
		Element el = XmlDomUtil.getSingleChild(input, "taskId", true);
		// Text that is not a valid long makes parseLong throw NumberFormatException.
		long id = Long.parseLong(XmlDomUtil.getTextFromChilds(el));

		INmeTaskHandle task = executor.getTaskById(id);
		// Checking the type id keeps this service from reporting tasks that were started by a
		// different kind of service.
		if (task != null && task.getTypeId().equals(asyncTypeId)) {
			ServiceUtil.appendTextElement(response, "id", Long.toString(task.getId()));
			ServiceUtil.appendTextElement(response, "typeId", task.getTypeId());
			ServiceUtil.appendTextElement(response, "status", task.getStatus().name());

			if (task.getStatus() == NmeTaskProcessStatus.FINISHED_OK) {
				Element resultEl = XmlDomUtil.appendNewElement(response, "result");

				try {
					// The stored bytes hold an int count followed by that many serialized record
					// infos, read in that order from the same stream.
					ByteArrayInputStream is = new ByteArrayInputStream(task.getStoredData());
					int count = Serialize.deserializeInt(is);
					List<IProcessedRecordInfo> recInfoList = new ArrayList<>();
					for (int i = 0; i < count; ++i) {
						recInfoList.add(ProcessRecordInfoHelper.deserialize(is));
					}

					ServiceUtil.appendProcessedRecordsInfo(resultEl, recInfoList);
				}
				catch (IOException e) {
					// A read failure is reported as text inside result, so the response still
					// carries the task's id and status.
					XmlDomUtil.appendText(resultEl, "Cannot get service result: " + e.getMessage());
				}
			} else if (task.getStatus() == NmeTaskProcessStatus.FINISHED_FAILURE) {
				Element resultEl = XmlDomUtil.appendNewElement(response, "result");

				// Gives text in the form result code, colon, exception message.
				XmlDomUtil.appendText(resultEl, task.getResult().getResultCode() + ": " + task.getResult().getExceptionMessage());
			}
		} else {
			ServiceUtil.appendTextElement(response, "status", "NOT_FOUND");
		}
	}

	@Override
	public void createRequestSchema(XmlSchema schema, XmlSchemaComplexType schemaType) {
		XmlSchemaSequence sequence = new XmlSchemaSequence();
		schemaType.setParticle(sequence);

		sequence.getItems().add(WsdlBuilder.createSchemaElement("taskId", Constants.XSD_LONG, 1, 1));
	}

	@Override
	public void createResponseSchema(XmlSchema schema, XmlSchemaComplexType schemaType) {
		XmlSchemaSequence sequence = new XmlSchemaSequence();
		schemaType.setParticle(sequence);

		sequence.getItems().add(WsdlBuilder.createSchemaElement("id", Constants.XSD_LONG, 0, 1));
		sequence.getItems().add(WsdlBuilder.createSchemaElement("typeId", Constants.XSD_STRING, 0, 1));
		sequence.getItems().add(WsdlBuilder.createSchemaElement("status", Constants.XSD_STRING, 1, 1));

		XmlSchemaSequence resultSeq = new XmlSchemaSequence();
		XmlSchemaComplexType resultType = WsdlBuilder.createSchemaComplexType(schema, "ResultType", resultSeq);

		sequence.getItems().add(WsdlBuilder.createSchemaElement("result", resultType.getQName(), 0, 1));

		ServiceUtil.addResultListToResponseSchema(schema, resultSeq);
	}
}
