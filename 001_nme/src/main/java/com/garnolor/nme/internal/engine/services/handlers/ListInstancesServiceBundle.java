/*
 * Builds one read-only list service for each instance-layer entity of the data model, and each
 * service answers a request with the matching instance records. createServices walks the instance
 * entities and creates a ListInstancesServiceImpl named "list" + entity name + "Instances", so an
 * entity named Order gives "listOrderInstances". At request time execute reads optional origin,
 * search and range children and turns them into search parameters and an offset/count window. It
 * then queries the transaction's instance accessor and appends each found record to the response
 * through the shared access handler. createRequestSchema and createResponseSchema describe that
 * same request and response shape as XML schema types.
 */
package com.garnolor.nme.internal.engine.services.handlers;

import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeClientErrorException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.exec.INmeExecutor;
import com.garnolor.nme.core.model.INmeInstanceColumn;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeModels;
import com.garnolor.nme.core.model.INmeOriginId;
import com.garnolor.nme.core.model.trans.INmeInstanceAccessor;
import com.garnolor.nme.core.model.trans.INmeInstanceRecord;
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
import org.apache.ws.commons.schema.constants.Constants;
import org.w3c.dom.Element;

/**
 * Implements generic instance search service.
 */
public class ListInstancesServiceBundle implements INmeServiceCreator {

    public static class ListInstancesServiceImpl extends NmeReadDataServiceBase implements INmeService {
        
        /**
         * Computed once in the constructor from the prefix and entity name, and returned unchanged
         * by getName.
         */
        private final String name;
        private final INmeInstanceEntity type;
        private final INmeAccessControlHandlerConfig.INmeAccessControlHandler accessHandler;

        public ListInstancesServiceImpl(INmeModels models, INmeSecurity security, INmeInstanceEntity type, String namePrefix, INmeAccessControlHandlerConfig.INmeAccessControlHandler accessHandler) {
            super(models, security);
            this.type = type;
            this.accessHandler = accessHandler;
            this.name = namePrefix + type.getName() + "Instances";
        }

        @Override
        public void execute(Element request, Element response, INmeOnlineTransaction trans, INmeServiceRequestInfo requestInfo)
        throws NmeException {
            // Each child may be absent; the null check on originEl below shows a missing element
            // comes back as null.
            Element originEl = XmlDomUtil.getSingleChild(request, "origin", false);
            Element searchEl = XmlDomUtil.getSingleChild(request, "search", false);
            Element rangeEl = XmlDomUtil.getSingleChild(request, "range", false);

            // choose origin
            INmeOriginId origin = null;
            // Without an origin element no origin restriction is added, so records of every origin
            // stay eligible.
            if (originEl != null) {
                String or = XmlDomUtil.getTextFromChilds(originEl);
                // The name is resolved only against this entity's own origins; an unknown name
                // fails as a client error instead of giving an empty result, so a misspelt origin
                // is reported rather than silently matching nothing.
                origin = type.getOriginIdByName(or);
                if (origin == null) {
                    throw new NmeClientErrorException("Origin \"{0}\" is not valid for {1} instance", new Object[]{or, type.getName()});
                }
            }
            
            // parse search condition
            NmeSearchParameters search = ServiceUtil.parseSearch(searchEl, type);
            if (origin != null) {
                // Added after parseSearch, so the origin's numeric id joins whatever conditions
                // the search element produced under the extra parameter "eng_origin".
                search.addParameter("eng_origin", Long.valueOf(origin.getNumericId()));
            }
            RangeExpression range = new RangeExpression(rangeEl);

            INmeInstanceAccessor acc = trans.getInstanceAccessor(type);
            // Offset and count from the range are handed straight to the accessor, so paging
            // happens in the persistence layer, not in this loop.
            Collection<INmeInstanceRecord> recs = acc.findInstanceRecords(search, range.getOffset(), range.getCount());

            // Records are appended in the order the accessor returns them, each with the access
            // handler and the caller's identity.
            for (INmeInstanceRecord rec : recs) {
                ServiceUtil.appendInstanceRecord(rec, response, accessHandler, requestInfo.getIdentity());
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
            // Both complex types are registered in the schema first because the request elements
            // below refer to them by QName.
            XmlSchemaComplexType searchSchemaType = createSearchSchemaType(schema);
            XmlSchemaComplexType rangeSchemaType = RangeExpression.createSchemaType(schema);
            
            XmlSchemaElement originElem = WsdlBuilder.createSchemaElement("origin", Constants.XSD_STRING, 0L, 1L);
            XmlSchemaElement searchElem = WsdlBuilder.createSchemaElement("search", searchSchemaType.getQName(), 0L, 1L);
            XmlSchemaElement rangeElem = WsdlBuilder.createSchemaElement("range", rangeSchemaType.getQName(), 0L, 1L);
            
            // Origin, search and range appear in this order, each 0..1, matching execute, which
            // accepts any of them missing.
            XmlSchemaSequence sequence = new XmlSchemaSequence();
            sequence.getItems().add(originElem);
            sequence.getItems().add(searchElem);
            sequence.getItems().add(rangeElem);
            schemaType.setParticle(sequence);
        }
        
        @Override
        public void createResponseSchema(XmlSchema schema, XmlSchemaComplexType schemaType) {
            XmlSchemaComplexType typeType = ServiceUtil.createInstanceSchemaType(schema, type);
            // Zero to unbounded elements named after the entity, one for each record execute
            // appends.
            XmlSchemaElement typeElem = WsdlBuilder.createSchemaElement(type.getName(), typeType.getQName(), 0L, Long.MAX_VALUE);
            
            XmlSchemaSequence sequence = new XmlSchemaSequence();
            sequence.getItems().add(typeElem);
            schemaType.setParticle(sequence);
        }
        
        /**
         * Creates "<EntityName>SearchType" with one optional element per column except "id", each
         * typed from the column type; an entity Order with columns id, status and amount yields a
         * search type with status and amount only.
         */
        private XmlSchemaComplexType createSearchSchemaType(XmlSchema schema) {
            XmlSchemaSequence searchSeq = new XmlSchemaSequence();
            XmlSchemaComplexType searchType = WsdlBuilder.createSchemaComplexType(schema, type.getName() + "SearchType", searchSeq);
            for (INmeInstanceColumn column : type.getColumns()) {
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
        for (INmeInstanceEntity type : models.getDataModel().getInstanceLayer().getEntities()) {
            // The same prefix and access handler are shared by every created service.
            ret.add(new ListInstancesServiceImpl(models, security, type, "list", accessHandler));
        }
        return ret;
    }
    
}
