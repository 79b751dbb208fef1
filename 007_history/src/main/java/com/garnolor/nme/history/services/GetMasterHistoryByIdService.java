/*
 * Answers a request for the history of one master record: it reads an id and an optional time
 * window from the request element, searches the history model for matching versions of the
 * configured entity, and writes each version into the response as a metadata block plus an
 * attributes block. execute wraps the whole run in one read transaction and commits it only on
 * success. The two schema builders describe the same request and response shapes that
 * createSearchQuery reads and executeInner writes, so a renamed element must change in both
 * places.
 */
package com.garnolor.nme.history.services;

import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.NmeClientErrorException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.params.NmeRuntimeParameters;
import com.garnolor.nme.core.persistence.NmeOrderDefinition;
import com.garnolor.nme.core.persistence.NmeSearchParameters;
import com.garnolor.nme.core.persistence.NmeSortType;
import com.garnolor.nme.core.plugin.history.INmeHistoryEntity;
import com.garnolor.nme.core.plugin.history.INmeHistoryMasterRecord;
import com.garnolor.nme.core.plugin.history.INmeHistoryModel;
import com.garnolor.nme.core.plugin.history.INmeHistoryReadTransaction;
import com.garnolor.nme.core.plugin.history.NmeHistoryTimeQuery;
import com.garnolor.nme.core.security.INmeServiceRequestInfo;
import com.garnolor.nme.core.services.INmeService;
import com.garnolor.nme.history.model.NmeHistoryMasterEntity;
import com.garnolor.nme.internal.engine.services.WsdlBuilder;
import com.garnolor.nme.io.DisposableHolder;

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

public class GetMasterHistoryByIdService implements INmeService {

    /**
     * Child element names that createSearchQuery reads from the request; they must match those
     * declared in createRequestSchema.
     */
    private static final String REQ_EL_TIME_QUERY = "timeQuery";
    private static final String REQ_EL_FROM = "from";
    private static final String REQ_EL_TO = "to";
    private static final String REQ_EL_AT = "at";
    private static final String REQ_EL_ID = "id";

    /**
     * Element names written for each record into the response, shared by executeInner and
     * createResponseSchema.
     */
    private static final String EL_METADATA = "metadata";
    private static final String EL_ID = "id";
    private static final String EL_VALID_TO = "validTo";
    private static final String EL_VALID_FROM = "validFrom";
    private static final String EL_ACTIVE = "active";
    private static final String EL_ATTRIBUTES = "attributes";


    /**
     * Sorts versions by the eng_valid_from column, newest first, so the response lists the most
     * recent version before older ones.
     */
    private static final NmeOrderDefinition ORDER_BY_VALID_FROM = new NmeOrderDefinition("eng_valid_from",
            NmeSortType.DESC);

    /**
     * Read once when the service is built and passed as the row limit of every search.
     */
    private final int rangeMaxCount = NmeRuntimeParameters.SERVICES_RANGE_MAX_COUNT.getValue();

    private final String name;

    private final INmeHistoryModel model;
    private final NmeHistoryMasterEntity entity;

    public GetMasterHistoryByIdService(INmeHistoryModel model, NmeHistoryMasterEntity entity) {
        this.model = model;
        this.entity = entity;
        // For an entity named Customer this yields getCustomerHistoryById.
        this.name = "get" + entity.getName() + "HistoryById";
    }

    @Override
    public void execute(Element input, Element response, INmeServiceRequestInfo requestInfo) throws NmeException {
        INmeHistoryReadTransaction transaction = model.createReadTransaction(requestInfo);
        // ok is set only after executeInner returns normally, so any exception, checked or
        // unchecked, leads to rollback in the finally block and still propagates to the caller.
        boolean ok = false;
        try {
            executeInner(input, response, transaction);
            ok = true;
        } finally {
            if (ok) {
                transaction.commit();
            } else {
                transaction.rollback();
            }
        }
    }

    private void executeInner(Element input, Element response, INmeHistoryReadTransaction transaction) throws NmeException {
        NmeSearchParameters search = createSearchQuery(input);

        // find record
        INmeDisposableIterable<INmeHistoryMasterRecord> recs = null;
        // Records are copied out so the iterable can be disposed before the response DOM is built.
        List<INmeHistoryMasterRecord> records = new ArrayList<INmeHistoryMasterRecord>();
        try {
            // Asks for rows starting at offset 0, at most rangeMaxCount of them, sorted by
            // ORDER_BY_VALID_FROM.
            recs = transaction.findMasterRecords(entity,
                    search,
                    0,
                    rangeMaxCount,
                    ORDER_BY_VALID_FROM);

            for (INmeHistoryMasterRecord rec : recs) {
                records.add(rec);
            }
        } finally {
            // Runs even when the search or the iteration fails; if findMasterRecords itself
            // throws, recs is still null here.
            DisposableHolder.safeDispose(recs);
        }

        // generate response
        for (INmeHistoryMasterRecord rec : records) {
            Element recEl = XmlDomUtil.appendNewElement(response, entity.getName());
            Element mdEl = XmlDomUtil.appendNewElement(recEl, EL_METADATA);
            // All four metadata values are written unconditionally, matching their minOccurs of 1
            // in the response schema.
            ServiceUtil.appendTextElement(mdEl, EL_ID, rec.getId());
            ServiceUtil.appendTextElement(mdEl, EL_VALID_FROM, rec.getValidFrom());
            ServiceUtil.appendTextElement(mdEl, EL_VALID_TO, rec.getValidTo());
            ServiceUtil.appendTextElement(mdEl, EL_ACTIVE, rec.isActive());

            Element attrEl = XmlDomUtil.appendNewElement(recEl, EL_ATTRIBUTES);
            // Walks the entity's declared columns rather than the record's contents, so only known
            // columns appear, and a null value produces no element, which the schema allows
            // through minOccurs 0.
            for (INmeHistoryEntity.INmeHistoryColumn col : entity.getColumns()) {
                String colName = col.getName();
                Object val = rec.getValue(colName);
                ServiceUtil.maybeAppendTextElement(attrEl, colName, val);
            }
        }
    }

    private NmeSearchParameters createSearchQuery(Element request) throws NmeClientErrorException {
        NmeSearchParameters search = new NmeSearchParameters();
        Element el;

        el = XmlDomUtil.getSingleChild(request, REQ_EL_ID, true);
        // Text that is not a valid long makes Long.parseLong throw NumberFormatException, which is
        // not turned into a client error.
        long id = Long.parseLong(XmlDomUtil.getTextFromChilds(el));
        // The parsed id is stored under the parameter name id as the search key.
        search.addParameter(REQ_EL_ID, id);

        // The time query is optional; with no timeQuery element the search filters on id alone.
        el = XmlDomUtil.getSingleChild(request, REQ_EL_TIME_QUERY, false);
        if (el != null) {
            Element elFrom = XmlDomUtil.getSingleChild(el, REQ_EL_FROM, false);
            Element elTo = XmlDomUtil.getSingleChild(el, REQ_EL_TO, false);
            Element elAt = XmlDomUtil.getSingleChild(el, REQ_EL_AT, false);

            // Each bound is optional, and a missing element stays null and is passed to
            // NmeHistoryTimeQuery as null. Present values may be SOAP dates or US dates.
            Date from = (elFrom == null) ? null : ServiceUtil.parseSoapOrUsDate(XmlDomUtil.getTextFromChilds(elFrom));
            Date to = (elTo == null) ? null : ServiceUtil.parseSoapOrUsDate(XmlDomUtil.getTextFromChilds(elTo));
            Date at = (elAt == null) ? null : ServiceUtil.parseSoapOrUsDate(XmlDomUtil.getTextFromChilds(elAt));

            NmeHistoryTimeQuery timeQuery = new NmeHistoryTimeQuery(from, to, at);
            // Errors raised while adding the time query are rethrown as NmeClientErrorException
            // carrying the same message, so the caller sees a client error rather than a general
            // NmeException.
            try {
                timeQuery.addTo(search);
            } catch (NmeException e) {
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
        XmlSchemaSequence sequence = new XmlSchemaSequence();
        schemaType.setParticle(sequence);
        // id is required exactly once and is followed by an optional timeQuery of type
        // timeQueryType.
        sequence.getItems().add(WsdlBuilder.createSchemaElement(REQ_EL_ID, Constants.XSD_LONG, 1, 1));
        // timeQueryType is a choice: either a sequence of optional from and to, or a single
        // required at.
        XmlSchemaChoice queryChoice = new XmlSchemaChoice();
        XmlSchemaComplexType queryType = WsdlBuilder.createSchemaComplexType(schema, "timeQueryType", queryChoice);
        XmlSchemaElement queryElem = WsdlBuilder.createSchemaElement(REQ_EL_TIME_QUERY, queryType.getQName(), 0, 1);
        sequence.getItems().add(queryElem);

        XmlSchemaSequence queryFromToSeq = new XmlSchemaSequence();
        queryFromToSeq.getItems().add(WsdlBuilder.createSchemaElement(REQ_EL_FROM, Constants.XSD_DATETIME, 0, 1));
        queryFromToSeq.getItems().add(WsdlBuilder.createSchemaElement(REQ_EL_TO, Constants.XSD_DATETIME, 0, 1));
        queryChoice.getItems().add(queryFromToSeq);
        queryChoice.getItems().add(WsdlBuilder.createSchemaElement(REQ_EL_AT, Constants.XSD_DATETIME, 1, 1));
    }

    @Override
    public void createResponseSchema(XmlSchema schema, XmlSchemaComplexType schemaType) {
        XmlSchemaSequence sequence = new XmlSchemaSequence();
        schemaType.setParticle(sequence);

        XmlSchemaSequence typeSeq = new XmlSchemaSequence();
        XmlSchemaComplexType typeType = WsdlBuilder.createSchemaComplexType(schema, entity.getName() + "Type", typeSeq);
        // Long.MAX_VALUE as maxOccurs lets the response hold any number of versions, including
        // none.
        XmlSchemaElement typeElem = WsdlBuilder.createSchemaElement(entity.getName(), typeType.getQName(), 0, Long.MAX_VALUE);
        sequence.getItems().add(typeElem);

        XmlSchemaSequence mdSeq = new XmlSchemaSequence();
        // Type names are prefixed with the entity name, for example CustomerMetadataType for an
        // entity named Customer.
        XmlSchemaComplexType mdType = WsdlBuilder.createSchemaComplexType(schema, entity.getName() + "MetadataType", mdSeq);
        mdSeq.getItems().add(WsdlBuilder.createSchemaElement(EL_ID, Constants.XSD_LONG, 1, 1));
        mdSeq.getItems().add(WsdlBuilder.createSchemaElement(EL_VALID_FROM, Constants.XSD_DATETIME, 1, 1));
        mdSeq.getItems().add(WsdlBuilder.createSchemaElement(EL_VALID_TO, Constants.XSD_DATETIME, 1, 1));
        mdSeq.getItems().add(WsdlBuilder.createSchemaElement(EL_ACTIVE, Constants.XSD_BOOLEAN, 1, 1));
        typeSeq.getItems().add(WsdlBuilder.createSchemaElement(EL_METADATA, mdType.getQName(), 1, 1));

        XmlSchemaSequence attrsSeq = new XmlSchemaSequence();
        XmlSchemaComplexType attrsType = WsdlBuilder.createSchemaComplexType(schema, entity.getName() + "AttributesType", attrsSeq);
        // Each column becomes an optional element typed through ServiceUtil.getSchemaType, in the
        // same column order that executeInner writes them.
        for (INmeHistoryEntity.INmeHistoryColumn column : entity.getColumns()) {
            QName typeName = ServiceUtil.getSchemaType(column.getType());
            XmlSchemaElement columnElem = WsdlBuilder.createSchemaElement(column.getName(), typeName, 0, 1);
            attrsSeq.getItems().add(columnElem);
        }
        typeSeq.getItems().add(WsdlBuilder.createSchemaElement(EL_ATTRIBUTES, attrsType.getQName(), 1, 1));
    }
}
