/*
 * Serves a web-service call that returns the stored history of one instance record of a single
 * entity. The record is found either by numeric id or by source id plus origin name, and the
 * lookup can be narrowed by an optional time query. execute opens a read transaction from the
 * model. executeInner then builds search parameters from the request XML, reads at most the
 * configured maximum number of records ordered by valid-from descending, buffers them, and writes
 * each as an element holding a metadata block and an attributes block. The transaction is
 * committed only when this work finishes and is rolled back on any exception. The two schema
 * methods describe the same request and response shapes for the generated WSDL.
 */
package com.garnolor.nme.history.services;

import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.NmeClientErrorException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeOriginId;
import com.garnolor.nme.core.params.NmeRuntimeParameters;
import com.garnolor.nme.core.persistence.NmeOrderDefinition;
import com.garnolor.nme.core.persistence.NmeSearchParameters;
import com.garnolor.nme.core.persistence.NmeSortType;
import com.garnolor.nme.core.plugin.history.INmeHistoryEntity;
import com.garnolor.nme.core.plugin.history.INmeHistoryInstanceRecord;
import com.garnolor.nme.core.plugin.history.INmeHistoryModel;
import com.garnolor.nme.core.plugin.history.INmeHistoryReadTransaction;
import com.garnolor.nme.core.plugin.history.NmeHistoryTimeQuery;
import com.garnolor.nme.core.security.INmeServiceRequestInfo;
import com.garnolor.nme.core.services.INmeService;
import com.garnolor.nme.history.model.NmeHistoryInstanceEntity;
import com.garnolor.nme.internal.engine.services.WsdlBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaChoice;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaSequence;
import org.apache.ws.commons.schema.constants.Constants;
import org.w3c.dom.Element;

/**
 * Service for querying for instances record.
 */
public class GetInstanceHistoryByIdService implements INmeService {
	// request

	/** Request element - time query. */
	private static final String REQ_EL_TIME_QUERY = "timeQuery";

	/** Time query element - from. */
	private static final String REQ_EL_FROM = "from";

	/** Time query element - to. */
	private static final String REQ_EL_TO = "to";

	/** Time query element - at. */
	private static final String REQ_EL_AT = "at";

	/** Request element - id. */
	private static final String REQ_EL_ID = "id";

	/** Request element - source id. */
	private static final String REQ_EL_SOURCE_ID = "source_id";

	/** Request element - origin ID. */
	private static final String REQ_EL_ORIGIN = "origin";

	// response

	/** Response element - metadata. */
	private static final String EL_METADATA = "metadata";

	/** Response element - id. */
	private static final String EL_ID = "id";

	/** Response element - valid to. */
	private static final String EL_VALID_TO = "validTo";

	/** Response element - valid from. */
	private static final String EL_VALID_FROM = "validFrom";

	/** Response element - active. */
	private static final String EL_ACTIVE = "active";

	/** Response element - source system. */
	private static final String EL_SOURCE_SYSTEM = "sourceSystem";

	/** Response element - source origin. */
	private static final String EL_SOURCE_ORIGIN = "origin";

	/** Response element - source timestamp. */
	private static final String EL_SOURCE_TIMESTAMP = "sourceTimestamp";

	/** Response element - attributes. */
	private static final String EL_ATTRIBUTES = "attributes";

	// other

	/** Order definition by valid from. */
	private static final NmeOrderDefinition ORDER_BY_VALID_FROM = new NmeOrderDefinition("eng_valid_from", NmeSortType.DESC);

	/** Maximal number of records for service. */
	private final int rangeMaxCount;

	/** Name. */
	private final String name;

	/** Model. */
	private final INmeHistoryModel model;

	/** Entity. */
	private final NmeHistoryInstanceEntity entity;

	/**
	 * Constructor.
	 * 
	 * @param model Model. Has to exist.
	 * @param entity Entity. Has to exist.
	 */
	public GetInstanceHistoryByIdService(INmeHistoryModel model, NmeHistoryInstanceEntity entity) {
		super();
		// The limit is read once here, so each service instance keeps the value that was current
		// when it was built.
		this.rangeMaxCount = NmeRuntimeParameters.SERVICES_RANGE_MAX_COUNT.getValue();
		this.model = model;
		this.entity = entity;
		// The service name embeds the entity name. For example, an entity named Customer gives
		// getCustomerInstanceHistoryById.
		this.name = "get" + entity.getName() + "InstanceHistoryById";
	}

	@Override
	public void execute(Element input, Element response, INmeServiceRequestInfo requestInfo) throws NmeException {
		INmeHistoryReadTransaction transaction = model.createReadTransaction(requestInfo);
		// The flag becomes true only after executeInner returns normally. Any exception, including
		// unchecked ones, leaves it false, so the finally block rolls back and the exception still
		// propagates.
		boolean ok = false;
		try {
			executeInner(input, response, transaction);
			ok = true;
		} finally {
			if(ok) {
				transaction.commit();
			} else {
				transaction.rollback();
			}
		}
	}

	/**
	 * Execute. Creates the response.
	 * 
	 * @param input Request. Has to exist.
	 * @param response Response. Has to exist.
	 * @param transaction Read transaction. Has to exist.
	 * @throws NmeException If there is a problem.
	 */
	private void executeInner(Element input, Element response, INmeHistoryReadTransaction transaction) throws NmeException {
		// The search is built before anything is read, so malformed requests fail with a client
		// error without touching stored data.
		NmeSearchParameters search = createSearchQuery(input);
		INmeDisposableIterable<INmeHistoryInstanceRecord> recs = null;
		List<INmeHistoryInstanceRecord> records = new ArrayList<INmeHistoryInstanceRecord>();
		try {
			// Only the first rangeMaxCount rows, newest valid-from first, are returned. Older
			// history beyond that count is left out with no indication in the response.
			recs = transaction.findInstanceRecords(entity, search, 0, rangeMaxCount, ORDER_BY_VALID_FROM);
			// The records are copied into a list so that the iterable can be disposed in the
			// finally block before any XML is written. It is disposed even when iteration fails
			// part-way.
			for(INmeHistoryInstanceRecord rec : recs) {
				records.add(rec);
			}
		} finally {
			if(recs != null) {
				recs.dispose();
			}
		}
		// Each record becomes one element named after the entity, in the same valid-from
		// descending order.
		for(INmeHistoryInstanceRecord rec : records) {
			// element
			Element recEl = XmlDomUtil.appendNewElement(response, entity.getName());
			Element mdEl = XmlDomUtil.appendNewElement(recEl, EL_METADATA);
			// metadata
			ServiceUtil.appendTextElement(mdEl, EL_ID, rec.getId());
			// The origin name and its system's name both go through getOrigin, so a record without
			// an origin cannot be rendered here.
			ServiceUtil.appendTextElement(mdEl, EL_SOURCE_ORIGIN, rec.getOrigin().getName());
			ServiceUtil.appendTextElement(mdEl, EL_SOURCE_SYSTEM, rec.getOrigin().getSystem().getName());
			ServiceUtil.appendTextElement(mdEl, EL_VALID_FROM, rec.getValidFrom());
			ServiceUtil.appendTextElement(mdEl, EL_VALID_TO, rec.getValidTo());
			ServiceUtil.appendTextElement(mdEl, EL_ACTIVE, rec.isActive());
			ServiceUtil.appendTextElement(mdEl, EL_SOURCE_TIMESTAMP, rec.getSourceTimestamp());
			// attributes
			Element attrEl = XmlDomUtil.appendNewElement(recEl, EL_ATTRIBUTES);
			// The loop walks every column of the entity and hands each value to
			// maybeAppendTextElement, which decides whether an element is written. The response
			// schema declares each attribute with minOccurs 0 to match.
			for(INmeHistoryEntity.INmeHistoryColumn col : entity.getColumns()) {
				String colName = col.getName();
				Object val = rec.getValue(colName);
				ServiceUtil.maybeAppendTextElement(attrEl, colName, val);
			}
		}
	}

	/**
	 * Creates search query.
	 * 
	 * @param request Request. Has to exist.
	 * @return Search query. It has to exist (can not be <code>null</code>).
	 * @throws NmeClientErrorException If there is a client error.
	 */
	private NmeSearchParameters createSearchQuery(Element request) throws NmeClientErrorException {
		NmeSearchParameters search = new NmeSearchParameters();
		// id | source id + origin
		Element elId = XmlDomUtil.getSingleChild(request, REQ_EL_ID, false);
		Element elSourceId = XmlDomUtil.getSingleChild(request, REQ_EL_SOURCE_ID, false);
		Element elOrigin = XmlDomUtil.getSingleChild(request, REQ_EL_ORIGIN, false);
		// Only two combinations are accepted: source_id together with origin and no id, or id
		// alone. Any other mix, such as id with origin or source_id without origin, reaches the
		// client error below. A non-numeric id makes Long.parseLong throw NumberFormatException
		// rather than a client error.
		if((elId == null) && (elSourceId != null) && (elOrigin != null)) {
			// by source id and origin
			search.addParameter(REQ_EL_SOURCE_ID, XmlDomUtil.getTextFromChilds(elSourceId));
			// The origin is given by name in the request, but the search filters on the origin's
			// numeric id under eng_origin. A name unknown to the entity is rejected as a client
			// error.
			INmeOriginId originId = entity.getOriginIdByName(XmlDomUtil.getTextFromChilds(elOrigin));
			if(originId == null) {
				throw new NmeClientErrorException("Unknown origin {0}.", XmlDomUtil.getTextFromChilds(elOrigin));
			}
			search.addParameter("eng_origin", originId.getNumericId());
		} else if((elId != null) && (elSourceId == null) && (elOrigin == null)) {
			// by id
			search.addParameter(REQ_EL_ID, Long.parseLong(XmlDomUtil.getTextFromChilds(elId)));
		} else {
			throw new NmeClientErrorException("Provide either {0} or both {1} and {2}.", REQ_EL_ID, REQ_EL_SOURCE_ID, REQ_EL_ORIGIN);
		}
		// time query
		Element el = XmlDomUtil.getSingleChild(request, REQ_EL_TIME_QUERY, false);
		// The time query is optional, and so are each of from, to and at; a missing child yields a
		// null date. Which combinations are valid is left to NmeHistoryTimeQuery rather than
		// checked here.
		if(el != null) {
			// get time query elements
			Element elFrom = XmlDomUtil.getSingleChild(el, REQ_EL_FROM, false);
			Element elTo = XmlDomUtil.getSingleChild(el, REQ_EL_TO, false);
			Element elAt = XmlDomUtil.getSingleChild(el, REQ_EL_AT, false);
			Date from = elFrom == null ? null : ServiceUtil.parseSoapOrUsDate(XmlDomUtil.getTextFromChilds(elFrom));
			Date to = elTo == null ? null : ServiceUtil.parseSoapOrUsDate(XmlDomUtil.getTextFromChilds(elTo));
			Date at = elAt == null ? null : ServiceUtil.parseSoapOrUsDate(XmlDomUtil.getTextFromChilds(elAt));
			// create
			NmeHistoryTimeQuery timeQuery = new NmeHistoryTimeQuery(from, to, at);
			try {
				// addTo can reject the combination of dates. Its NmeException is rethrown as a
				// client error carrying the same message, so it is reported as a request problem.
				timeQuery.addTo(search);
			} catch(NmeException e) {
				throw new NmeClientErrorException(e.getMessage());
			}
		}
		return search;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getGroup() {
		return "History services";
	}

	@Override
	public boolean isDataService() {
		return true;
	}

	@Override
	public void createRequestSchema(XmlSchema schema, XmlSchemaComplexType schemaType) {
		// The request type is a sequence of two parts: a required choice between id and the
		// source_id plus origin pair, then an optional timeQuery.
		XmlSchemaSequence sequence = new XmlSchemaSequence();
		schemaType.setParticle(sequence);
		// id | source id + origin
		XmlSchemaChoice idChoice = new XmlSchemaChoice();
		// source id + origin
		XmlSchemaSequence sourceIdOriginSeq = new XmlSchemaSequence();
		sourceIdOriginSeq.getItems().add(WsdlBuilder.createSchemaElement(REQ_EL_SOURCE_ID, Constants.XSD_STRING, 1, 1));
		sourceIdOriginSeq.getItems().add(WsdlBuilder.createSchemaElement(REQ_EL_ORIGIN, Constants.XSD_STRING, 1, 1));
		// choice
		idChoice.getItems().add(WsdlBuilder.createSchemaElement(REQ_EL_ID, Constants.XSD_STRING, 1, 1));
		idChoice.getItems().add(sourceIdOriginSeq);
		sequence.getItems().add(idChoice);
		// date query
		XmlSchemaChoice queryChoice = new XmlSchemaChoice();
		// The time query is a choice between a from/to sequence, where both are optional, and a
		// required at.
		XmlSchemaComplexType queryType = WsdlBuilder.createSchemaComplexType(schema, "timeQueryType", queryChoice);
		XmlSchemaElement queryElem = WsdlBuilder.createSchemaElement("timeQuery", queryType.getQName(), 0, 1);
		sequence.getItems().add(queryElem);
		// date query - from to
		XmlSchemaSequence queryFromToSeq = new XmlSchemaSequence();
		queryFromToSeq.getItems().add(WsdlBuilder.createSchemaElement(REQ_EL_FROM, Constants.XSD_DATETIME, 0, 1));
		queryFromToSeq.getItems().add(WsdlBuilder.createSchemaElement(REQ_EL_TO, Constants.XSD_DATETIME, 0, 1));
		queryChoice.getItems().add(queryFromToSeq);
		// date query - at
		queryChoice.getItems().add(WsdlBuilder.createSchemaElement(REQ_EL_AT, Constants.XSD_DATETIME, 1, 1));
	}

	@Override
	public void createResponseSchema(XmlSchema schema, XmlSchemaComplexType schemaType) {
		XmlSchemaSequence sequence = new XmlSchemaSequence();
		schemaType.setParticle(sequence);
		// type
		XmlSchemaSequence typeSeq = new XmlSchemaSequence();
		XmlSchemaComplexType typeType = WsdlBuilder.createSchemaComplexType(schema, entity.getName() + "Type", typeSeq);
		// Long.MAX_VALUE as the maximum occurrence leaves the number of record elements unbounded
		// in the schema, although executeInner writes at most rangeMaxCount.
		XmlSchemaElement typeElem = WsdlBuilder.createSchemaElement(entity.getName(), typeType.getQName(), 0, Long.MAX_VALUE);
		sequence.getItems().add(typeElem);
		// metadata
		XmlSchemaSequence mdSeq = new XmlSchemaSequence();
		XmlSchemaComplexType mdType = WsdlBuilder.createSchemaComplexType(schema, entity.getName() + "MetadataType", mdSeq);
		// The seven metadata elements are all required and appear in the same order that
		// executeInner writes them. Keep both places in step when adding or reordering fields.
		mdSeq.getItems().add(WsdlBuilder.createSchemaElement(EL_ID, Constants.XSD_LONG, 1, 1));
		mdSeq.getItems().add(WsdlBuilder.createSchemaElement(EL_SOURCE_ORIGIN, Constants.XSD_STRING, 1, 1));
		mdSeq.getItems().add(WsdlBuilder.createSchemaElement(EL_SOURCE_SYSTEM, Constants.XSD_STRING, 1, 1));
		mdSeq.getItems().add(WsdlBuilder.createSchemaElement(EL_VALID_FROM, Constants.XSD_DATETIME, 1, 1));
		mdSeq.getItems().add(WsdlBuilder.createSchemaElement(EL_VALID_TO, Constants.XSD_DATETIME, 1, 1));
		mdSeq.getItems().add(WsdlBuilder.createSchemaElement(EL_ACTIVE, Constants.XSD_BOOLEAN, 1, 1));
		mdSeq.getItems().add(WsdlBuilder.createSchemaElement(EL_SOURCE_TIMESTAMP, Constants.XSD_DATETIME, 1, 1));
		typeSeq.getItems().add(WsdlBuilder.createSchemaElement(EL_METADATA, mdType.getQName(), 1, 1));
		// attributes
		XmlSchemaSequence attrsSeq = new XmlSchemaSequence();
		XmlSchemaComplexType attrsType = WsdlBuilder.createSchemaComplexType(schema, entity.getName() + "AttributesType", attrsSeq);
		for(INmeHistoryEntity.INmeHistoryColumn column : entity.getColumns()) {
			// Each attribute element takes its XSD type from the column type through ServiceUtil
			// and is optional, matching columns that executeInner may leave out.
			QName typeName = ServiceUtil.getSchemaType(column.getType());
			XmlSchemaElement colulmnElem = WsdlBuilder.createSchemaElement(column.getName(), typeName, 0, 1);
			attrsSeq.getItems().add(colulmnElem);
		}
		// attributes
		typeSeq.getItems().add(WsdlBuilder.createSchemaElement(EL_ATTRIBUTES, attrsType.getQName(), 1, 1));
	}
}
