/*
 * Exposes a cleanse operation for one configured instance entity as an XML service. createServices
 * checks the configured entity, settles the service name and the data quality checker, and builds
 * one CleanseServiceImpl. Each request is handled in one pass: the source system and the record's
 * attributes are read from the input, the record is cleansed by the data quality firewall, and the
 * source values, clean values and any data quality messages are written to the response. The same
 * CleanseServiceImpl also describes its request and response formats as XML schema types named
 * after the entity.
 */
package com.garnolor.nme.internal.engine.services.handlers;

import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeClientErrorException;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.exec.INmeExecutor;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeDataQualityFirewall;
import com.garnolor.nme.core.model.INmeInstanceColumn;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeModels;
import com.garnolor.nme.core.model.INmeSourceSystem;
import com.garnolor.nme.core.model.InstanceColumnOrigin;
import com.garnolor.nme.core.model.trans.INmeMutableInstanceRecord;
import com.garnolor.nme.core.security.INmeSecurity;
import com.garnolor.nme.core.security.INmeServiceRequestInfo;
import com.garnolor.nme.core.services.INmeAccessControlHandlerConfig;
import com.garnolor.nme.core.services.INmeService;
import com.garnolor.nme.core.services.INmeServiceCreator;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.internal.engine.services.WsdlBuilder;
import com.garnolor.nme.io.DisposableHolder;
import com.garnolor.nme.util.dq.INmeDataQuality;
import com.garnolor.nme.util.dq.NmeDataQuality;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaSequence;
import org.apache.ws.commons.schema.constants.Constants;
import org.w3c.dom.Element;

/**
 * Configured through its setters before createServices is called; entity must be set.
 */
public class CleanseService implements INmeServiceCreator {
	private String name;

	private String entity;

	private String dataQualityConfig;

	/**
	 * Checks run in order (entity set, entity exists, entity has a cleanse action), and any
	 * failure is raised through ctx as a configuration error. Always returns exactly one service.
	 */
	@Override
	public Collection<INmeService> createServices(INmeModels models, INmeExecutor executor, INmeSecurity security, INmeAccessControlHandlerConfig.INmeAccessControlHandler accessHandler, INmeConfigContext ctx) throws NmeConfigException {
		NmeConfigUtil.assertNotNull(entity, "Entity is missing on a cleanse service", ctx);
		INmeInstanceEntity type = models.getDataModel().getInstanceLayer().getEntity(entity);
		NmeConfigUtil.assertNotNull(type, "Entity \"" + entity + "\" not found.", ctx);
		NmeConfigUtil.assertNotNull(type.getCleanseAction(), "Entity \"" + entity + "\" does not have cleanse action.", ctx);

		// Writes the default back into the field, so later calls keep it; for an entity named
		// Party the service becomes CleanseParty.
		if (name == null) {
			name = "Cleanse" + type.getName();
		}

		// Default checker that reports nothing, so formatResponse writes no messages element
		// unless a data quality configuration is given.
		INmeDataQuality dq = new INmeDataQuality() {
			@Override
			public List<NmeRecordDqMessage> getDqMessages(INmeMutableInstanceRecord record) {
				return Collections.emptyList();
			}
		};
		// A null or, after trimming, empty configuration keeps the no-op checker.
		if (StringUtil.trimToNull(dataQualityConfig) != null) {
			dq = new NmeDataQuality(dataQualityConfig, models.getDataModel(), ctx);
		}
		
		
		INmeService svc = new CleanseServiceImpl(type, name, models.getDataModel(), dq);

		return Collections.singletonList(svc);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEntity() {
		return entity;
	}

	public void setEntity(String entity) {
		this.entity = entity;
	}

	public String getDataQualityConfig() {
		return dataQualityConfig;
	}

	public void setDataQualityConfig(String dataQualityConfig) {
		this.dataQualityConfig = dataQualityConfig;
	}

	/**
	 * One service instance per entity; a separate firewall request is created for each call to
	 * execute.
	 */
	private static class CleanseServiceImpl implements INmeService {
		private final String name;

		private final INmeInstanceEntity type;

		private final INmeDataModel model;

		private final INmeDataQualityFirewall.INmeDqfCleanseService dqfCleanse;

		private final INmeDataQuality dataQuality;

		public CleanseServiceImpl(INmeInstanceEntity type, String name, INmeDataModel model, INmeDataQuality dataQuality) {
			this.type = type;
			this.model = model;
			// Lowercase fallback for callers that pass a null name.
			if (name != null) {
				this.name = name;
			} else {
				this.name = "cleanse" + type.getName();
			}
			// Built once at construction and reused by every request this service handles.
			this.dqfCleanse = model.getDataQualityFirewall().createCleanseService(type);
			this.dataQuality = dataQuality;
		}

		/**
		 * Input must carry a sourceSystem element naming an existing source system and a record
		 * element; either missing or unknown is reported as a client error before any firewall
		 * request is created.
		 */
		@Override
		public void execute(Element input, Element response, INmeServiceRequestInfo requestInfo) throws NmeException {
			// present source system name
			Element ssEl = XmlDomUtil.getSingleChild(input, "sourceSystem", false);
			if (ssEl == null) {
				throw new NmeClientErrorException("Missing argument {0}.", new Object[]{"sourceSystem"});
			}
			String ssElContent = XmlDomUtil.getTextFromChilds(ssEl);
			INmeSourceSystem system = model.getInstanceLayer().getSourceSystemByName(ssElContent);
			if (system == null) {
				throw new NmeClientErrorException("Source system \"{0}\" does not exist.", new Object[]{ssElContent});
			}

			// present record attributes
			Element recEl = XmlDomUtil.getSingleChild(input, "record", false);
			if (recEl == null) {
				throw new NmeClientErrorException("Missing argument {0}.", new Object[]{"record"});
			}

			// Declared outside the try so the finally block can dispose whatever request was
			// created, even when parsing or execution throws.
			INmeDataQualityFirewall.INmeDqfCleanseRequest dqfRequest = null;
			try {
				dqfRequest = dqfCleanse.createRequest(requestInfo.getIdentity());

				// parse record
				INmeMutableInstanceRecord rec = parseRecord(recEl, dqfRequest, type, system);

				// process
				dqfRequest.execute();

				// format response
				formatResponse(response, rec);
			} finally {

				DisposableHolder.safeDispose(dqfRequest);
			}
		}

		/**
		 * Each child of the attributes element is read as one column value, named by the element's
		 * local name. Only columns of origin SOURCE or SOURCE_ID are accepted; any other name, or
		 * a name with no column, ends the request with a client error. An empty attributes element
		 * yields a record with no values set.
		 */
		private INmeMutableInstanceRecord parseRecord(Element recEl, INmeDataQualityFirewall.INmeDqfCleanseRequest dqfRequest, INmeInstanceEntity recType, INmeSourceSystem system)
				throws NmeException {

			INmeMutableInstanceRecord rec = dqfRequest.createRecord(system);

			Element attEl = XmlDomUtil.getSingleChild(recEl, "attributes", false);
			if (attEl == null) {
				throw new NmeClientErrorException("Missing element {0} on {1}.", new Object[]{"attributes", recEl.getLocalName()});
			}

			INmeInstanceColumn col;
			for (Element el : XmlDomUtil.getChildElements(attEl)) {
				String attName = el.getLocalName();
				col = recType.getColumnByName(attName);
				if (!(col != null && (col.getOrigin() == InstanceColumnOrigin.SOURCE || col.getOrigin() == InstanceColumnOrigin.SOURCE_ID))) {
					throw new NmeClientErrorException("Column \"{0}\" not found on {1} instance source layer", new Object[]{attName, type.getName()});
				}

				// Element text is converted to the column's type by the column's own fromObject.
				rec.setValue(col.getName(), col.getType().fromObject(XmlDomUtil.getTextFromChilds(el)));
			}
			return rec;
		}

		/**
		 * Runs after the firewall has executed, so the clean columns and the data quality messages
		 * both reflect the cleansed record. The output nests record, then attributes, then a
		 * source and a clean element.
		 */
		private void formatResponse(Element response, INmeMutableInstanceRecord rec) {
			Element recordEl = XmlDomUtil.appendNewElement(response, "record");

			Element attrEl = XmlDomUtil.appendNewElement(recordEl, "attributes");

			Element attrSourceEl = XmlDomUtil.appendNewElement(attrEl, "source");
			for (INmeInstanceColumn column : type.getColumns()) {
				// Only columns of origin SOURCE are echoed here; SOURCE_ID values sent in the
				// request do not appear in the response.
				if (column.getOrigin() == InstanceColumnOrigin.SOURCE && column.getOrigin() != InstanceColumnOrigin.SOURCE_ID) {
					ServiceUtil.maybeAppendTextElement(attrSourceEl, column.getName(), rec.getValue(column.getName()));
				}
			}

			Element attrCleanEl = XmlDomUtil.appendNewElement(attrEl, "clean");
			for (INmeInstanceColumn column : type.getColumns()) {
				if (column.getOrigin() == InstanceColumnOrigin.CLEAN) {
					ServiceUtil.maybeAppendTextElement(attrCleanEl, column.getName(), rec.getValue(column.getName()));
				}
			}

			List<INmeDataQuality.NmeRecordDqMessage> messages = dataQuality.getDqMessages(rec);
			// The messages element is written only when at least one message exists, which matches
			// its minOccurs of 0 in the response schema.
			if (messages.size() > 0) {
				Element msgsEl = XmlDomUtil.appendNewElement(recordEl, "messages");
				for (INmeDataQuality.NmeRecordDqMessage message : messages) {
					Element msgEl = XmlDomUtil.appendNewElement(msgsEl, "message");
					ServiceUtil.maybeAppendTextElement(msgEl, "code", message.getCode());
					ServiceUtil.maybeAppendTextElement(msgEl, "column", message.getColumn());
					ServiceUtil.maybeAppendTextElement(msgEl, "message", message.getMessage());
					ServiceUtil.maybeAppendTextElement(msgEl, "severity", message.getSeverity());
				}
			}
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getGroup() {
			return "Special services";
		}

		@Override
		public boolean isDataService() {
			return false;
		}

		/**
		 * Request shape: a required sourceSystem string, then a required record holding one
		 * attributes element, in which each SOURCE column is an optional element typed from the
		 * column's type.
		 */
		@Override
		public void createRequestSchema(XmlSchema schema, XmlSchemaComplexType schemaType) {
			XmlSchemaSequence sequence = new XmlSchemaSequence();
			schemaType.setParticle(sequence);

			// child <Record>
			XmlSchemaSequence recordSeq = new XmlSchemaSequence();
			XmlSchemaComplexType recordType = WsdlBuilder.createSchemaComplexType(schema, this.type.getName() + "RecordType", recordSeq);

			XmlSchemaSequence attributesSeq = new XmlSchemaSequence();
			XmlSchemaComplexType attributesType = WsdlBuilder.createSchemaComplexType(schema, this.type.getName() + "AttributesType", attributesSeq);

			for (INmeInstanceColumn column : this.type.getColumns()) {
				if (column.getOrigin() == InstanceColumnOrigin.SOURCE && column.getOrigin() != InstanceColumnOrigin.SOURCE_ID) {
					QName columnType = ServiceUtil.getSchemaType(column.getType());

					XmlSchemaElement columnElem = WsdlBuilder.createSchemaElement(column.getName(), columnType, 0, 1);

					attributesSeq.getItems().add(columnElem);
				}
			}

			recordSeq.getItems().add(WsdlBuilder.createSchemaElement("attributes", attributesType.getQName(), 1, 1));

			sequence.getItems().add(WsdlBuilder.createSchemaElement("sourceSystem", Constants.XSD_STRING, 1, 1));

			sequence.getItems().add(WsdlBuilder.createSchemaElement("record", recordType.getQName(), 1, 1));
		}

		@Override
		public void createResponseSchema(XmlSchema schema, XmlSchemaComplexType schemaType) {
			XmlSchemaSequence sequence = new XmlSchemaSequence();
			schemaType.setParticle(sequence);

			XmlSchemaSequence recordSeq = new XmlSchemaSequence();
			XmlSchemaComplexType recordType = WsdlBuilder.createSchemaComplexType(schema, this.type.getName() + "RecordType", recordSeq);

			XmlSchemaSequence attributesSeq = new XmlSchemaSequence();
			XmlSchemaComplexType attributesType = WsdlBuilder.createSchemaComplexType(schema, this.type.getName() + "AttributesType", attributesSeq);

			XmlSchemaSequence attrSourceSeq = new XmlSchemaSequence();
			XmlSchemaComplexType attrSourceType = WsdlBuilder.createSchemaComplexType(schema, this.type.getName() + "AttrSourceType", attrSourceSeq);

			for (INmeInstanceColumn column : this.type.getColumns()) {
				if (column.getOrigin() == InstanceColumnOrigin.SOURCE && column.getOrigin() != InstanceColumnOrigin.SOURCE_ID) {
					QName columnType = ServiceUtil.getSchemaType(column.getType());

					XmlSchemaElement columnElem = WsdlBuilder.createSchemaElement(column.getName(), columnType, 0, 1);

					attrSourceSeq.getItems().add(columnElem);
				}
			}

			XmlSchemaSequence attrCleanSeq = new XmlSchemaSequence();
			XmlSchemaComplexType attrCleanType = WsdlBuilder.createSchemaComplexType(schema, this.type.getName() + "AttrCleanType", attrCleanSeq);

			for (INmeInstanceColumn column : this.type.getColumns()) {
				if (column.getOrigin() == InstanceColumnOrigin.CLEAN) {
					QName columnType = ServiceUtil.getSchemaType(column.getType());

					XmlSchemaElement columnElem = WsdlBuilder.createSchemaElement(column.getName(), columnType, 0, 1);

					attrCleanSeq.getItems().add(columnElem);
				}
			}

			attributesSeq.getItems().add(WsdlBuilder.createSchemaElement("source", attrSourceType.getQName(), 1, 1));

			attributesSeq.getItems().add(WsdlBuilder.createSchemaElement("clean", attrCleanType.getQName(), 1, 1));

			recordSeq.getItems().add(WsdlBuilder.createSchemaElement("attributes", attributesType.getQName(), 1, 1));

			XmlSchemaSequence messagesSeq = new XmlSchemaSequence();
			XmlSchemaComplexType messagesType = WsdlBuilder.createSchemaComplexType(schema, this.type.getName() + "MessagesType", messagesSeq);

			XmlSchemaSequence messageSeq = new XmlSchemaSequence();
			XmlSchemaComplexType messageType = WsdlBuilder.createSchemaComplexType(schema, this.type.getName() + "MessageType", messageSeq);

			messageSeq.getItems().add(WsdlBuilder.createSchemaElement("code", Constants.XSD_STRING, 1, 1));
			// column is optional in a message; code, message and severity are required.
			messageSeq.getItems().add(WsdlBuilder.createSchemaElement("column", Constants.XSD_STRING, 0, 1));
			messageSeq.getItems().add(WsdlBuilder.createSchemaElement("message", Constants.XSD_STRING, 1, 1));
			messageSeq.getItems().add(WsdlBuilder.createSchemaElement("severity", Constants.XSD_STRING, 1, 1));

			messagesSeq.getItems().add(WsdlBuilder.createSchemaElement("message", messageType.getQName(), 0, Long.MAX_VALUE));

			recordSeq.getItems().add(WsdlBuilder.createSchemaElement("messages", messagesType.getQName(), 0, 1));

			sequence.getItems().add(WsdlBuilder.createSchemaElement("record", recordType.getQName(), 1, 1));

		}
	}
}
