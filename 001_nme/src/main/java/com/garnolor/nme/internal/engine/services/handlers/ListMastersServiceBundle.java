/*
 * Builds one read-only list service for each master entity in each master view, answering a
 * request with the matching master records. createServices walks the views and then their
 * entities, naming each service "list" + entity name + view name, so entity Customer in view Main
 * gives "listCustomerMain". execute accepts only search and range children and parses them into
 * search parameters and an offset/count window. It then queries the transaction's master accessor
 * and appends each record to the response without a relationship selector. The schema methods
 * describe the same request and response shape as XML schema types.
 */
package com.garnolor.nme.internal.engine.services.handlers;

import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeClientErrorException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.exec.INmeExecutor;
import com.garnolor.nme.core.model.INmeMasterColumn;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeMasterView;
import com.garnolor.nme.core.model.INmeModels;
import com.garnolor.nme.core.model.trans.INmeMasterAccessor;
import com.garnolor.nme.core.model.trans.INmeMasterRecord;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;
import com.garnolor.nme.core.persistence.NmeSearchParameters;
import com.garnolor.nme.core.security.INmeSecurity;
import com.garnolor.nme.core.security.INmeServiceRequestInfo;
import com.garnolor.nme.core.services.INmeAccessControlHandlerConfig;
import com.garnolor.nme.core.services.INmeService;
import com.garnolor.nme.core.services.INmeServiceCreator;
import com.garnolor.nme.internal.engine.services.WsdlBuilder;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaSequence;
import org.w3c.dom.Element;

/**
 * Implements generic master data search service for all master data entities in all views.
 */
public class ListMastersServiceBundle implements INmeServiceCreator {

    public static class ListMastersServiceImpl extends NmeReadDataServiceBase implements INmeService {

        private final String name;
        private final INmeMasterEntity type;
        private final INmeAccessControlHandlerConfig.INmeAccessControlHandler accessHandler;

        public ListMastersServiceImpl(INmeModels models, INmeSecurity security, INmeMasterEntity type, String namePrefix, INmeAccessControlHandlerConfig.INmeAccessControlHandler accessHandler) {
            super(models, security);
            this.type = type;
            this.accessHandler = accessHandler;
            // The view name is part of the service name, so two views holding entities with equal
            // names still yield distinct service names.
            this.name = namePrefix + type.getName() + type.getView().getName();
        }

        @Override
        public void execute(Element request, Element response, INmeOnlineTransaction trans, INmeServiceRequestInfo requestInfo)
        throws NmeException {
            // split children
            Element searchEl = null, rangeEl = null;
            // Children are checked in one pass: any element other than search or range is rejected
            // as a client error, and a repeated search or range element overwrites the earlier
            // one, so the last wins.
            for (Element kid : XmlDomUtil.getChildElements(request)) {
                final String elName = kid.getLocalName();
                if ("search".equals(elName)) {
                    searchEl = kid;
                } else if ("range".equals(elName)) {
                    rangeEl = kid;
                } else {
                    throw new NmeClientErrorException("Element \"{0}\" is not allowed in request", new Object[]{kid.getLocalName()});
                }
            }

            // parse search condition
            NmeSearchParameters search = ServiceUtil.parseSearch(searchEl, type);
            RangeExpression range = new RangeExpression(rangeEl);

            INmeMasterAccessor acc = trans.getMasterAccessor(type);
            // Offset and count from the range go straight to the accessor, so paging is done by
            // the persistence layer.
            Collection<INmeMasterRecord> recs = acc.findMasterRecords(search, range.getOffset(), range.getCount());

            for (INmeMasterRecord rec : recs) {
                // Each record is written with IRelationshipSelector.NO_SELECTOR, the access
                // handler and the caller's identity, in the order the accessor returns them.
                ServiceUtil.appendMasterRecord(rec, response, IRelationshipSelector.NO_SELECTOR, accessHandler, requestInfo.getIdentity());
            }
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getGroup() {
            return "Read services";
        }

        @Override
        public void createRequestSchema(XmlSchema schema, XmlSchemaComplexType schemaType) {
            // Both complex types are registered first because the request elements below refer to
            // them by QName.
            XmlSchemaComplexType searchSchemaType = createSearchSchemaType(schema);
            XmlSchemaComplexType rangeSchemaType = RangeExpression.createSchemaType(schema);

            XmlSchemaElement searchElem = WsdlBuilder.createSchemaElement("search", searchSchemaType.getQName(), 0L, 1L);
            XmlSchemaElement rangeElem = WsdlBuilder.createSchemaElement("range", rangeSchemaType.getQName(), 0L, 1L);

            // Search then range, each 0..1; execute itself enforces neither order nor count beyond
            // allowing only these two names.
            XmlSchemaSequence sequence = new XmlSchemaSequence();
            sequence.getItems().add(searchElem);
            sequence.getItems().add(rangeElem);
            schemaType.setParticle(sequence);
        }

        @Override
        public void createResponseSchema(XmlSchema schema, XmlSchemaComplexType schemaType) {
            XmlSchemaComplexType typeType = ServiceUtil.createMasterSchemaType(schema, type);

            XmlSchemaSequence sequence = new XmlSchemaSequence();
            // Zero to unbounded elements named after the entity, one for each record execute
            // appends.
            sequence.getItems().add(WsdlBuilder.createSchemaElement(type.getName(), typeType.getQName(), 0L, Long.MAX_VALUE));
            schemaType.setParticle(sequence);
        }

        /**
         * Creates "<EntityName>SearchType" with one optional element per column except "id"; the
         * type name leaves out the view name, so it depends on the entity name alone.
         */
        private XmlSchemaComplexType createSearchSchemaType(XmlSchema schema) {
            XmlSchemaSequence searchSeq = new XmlSchemaSequence();
            XmlSchemaComplexType searchType = WsdlBuilder.createSchemaComplexType(schema, type.getName() + "SearchType", searchSeq);
            for (INmeMasterColumn column : type.getColumns()) {
                if (!column.getName().equals("id")) {
                    XmlSchemaElement columnElem = WsdlBuilder.createSchemaElement(column.getName(), ServiceUtil.getSchemaType(column.getType()), 0L, 1L);
                    searchSeq.getItems().add(columnElem);
                }
            }
            return searchType;
        }
    }

    @Override
    public Collection<INmeService> createServices(INmeModels models, INmeExecutor executor, INmeSecurity security, INmeAccessControlHandlerConfig.INmeAccessControlHandler accessHandler, INmeConfigContext ctx) {
        Collection<INmeService> ret = new ArrayList<>();


        // Views form the outer loop and entities the inner one, so one service is made per view
        // and entity pair and the result follows view order.
        for (INmeMasterView view : models.getDataModel().getMasterModel().getMasterViews()) {
            for (INmeMasterEntity type : view.getEntities()) {
                ret.add(new ListMastersServiceImpl(models, security, type, "list", accessHandler));
            }
        }
        
        return ret;
    }

}
