/*
 * Exposes one read service per instance-layer entity of the data model, each looking up a single
 * instance record by its numeric id. createServices walks the instance layer and builds a
 * GetInstanceByIdServiceImpl for each entity. That object then serves two purposes: execute parses
 * the id from the request, queries the transaction's accessor for that entity and writes a found
 * record into the response, while the two schema methods describe the matching request and
 * response types for the service description.
 */
package com.garnolor.nme.internal.engine.services.handlers;

import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.exec.INmeExecutor;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeModels;
import com.garnolor.nme.core.model.trans.INmeInstanceAccessor;
import com.garnolor.nme.core.model.trans.INmeInstanceRecord;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;
import com.garnolor.nme.core.security.INmeSecurity;
import com.garnolor.nme.core.security.INmeServiceRequestInfo;
import com.garnolor.nme.core.services.INmeAccessControlHandlerConfig.INmeAccessControlHandler;
import com.garnolor.nme.core.services.INmeService;
import com.garnolor.nme.core.services.INmeServiceCreator;
import com.garnolor.nme.internal.engine.services.WsdlBuilder;
import com.garnolor.nme.util.NmeSearch;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaSequence;
import org.apache.ws.commons.schema.constants.Constants;
import org.w3c.dom.Element;

/**
 * Bundle of services for retrieve INSTANCE record by id
 * 
 */
public class GetInstanceByIdServiceBundle implements INmeServiceCreator {
    // factory method for creating service implementations
    @Override
    public Collection<INmeService> createServices(INmeModels models, INmeExecutor executor, INmeSecurity security,
            INmeAccessControlHandler accessHandler, INmeConfigContext ctx) {
        // One service is added per entity, in the order the instance layer yields them; an
        // instance layer with no entities gives an empty collection.
        Collection<INmeService> ret = new ArrayList<>();
        // for all instance entities in model create special implementation of NMO service
        for (INmeInstanceEntity type : models.getDataModel().getInstanceLayer().getEntities()) {
            ret.add(new GetInstanceByIdServiceImpl(models, security, type, accessHandler));
        }
        return ret;
    }

    /**
     * Implementation of NMO service
     */
    public static class GetInstanceByIdServiceImpl extends NmeReadDataServiceBase implements INmeService {
        private final String name;
        private final INmeInstanceEntity type;
        private final INmeAccessControlHandler accessHandler;

        public GetInstanceByIdServiceImpl(INmeModels models, INmeSecurity security, INmeInstanceEntity type,
                INmeAccessControlHandler accessHandler) {
            super(models, security);
            this.type = type;
            this.accessHandler = accessHandler;
            // The name is derived once from the entity, e.g. an entity named Party gives
            // getPartyInstanceById.
            name = "get" + type.getName() + "InstanceById";
        }

        @Override
        public void execute(Element input, Element response, INmeOnlineTransaction trans,
                INmeServiceRequestInfo requestInfo) throws NmeException {
            // retrieve input data
            Element el = XmlDomUtil.getSingleChild(input, "id", true);
            // Long.parseLong throws NumberFormatException, not NmeException, when the id text is
            // not a number or falls outside the long range.
            long id = Long.parseLong(XmlDomUtil.getTextFromChilds(el));
            // perform accessor operation (get master/instance accessor)
            INmeInstanceAccessor acc = trans.getInstanceAccessor(type);
            // findFirst with an id search yields the record or null; on null the response is left
            // empty, which the response schema permits by making the entity element optional.
            INmeInstanceRecord rec = acc.findFirst(NmeSearch.byId(id));
            if (rec != null) {
                // The access handler receives the caller's identity together with the record, so
                // what is appended is decided with knowledge of who is asking.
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
            // The request type is a sequence with a single id element of xsd:long with bounds 1
            // and 1, matching the one child that execute reads.
            XmlSchemaSequence sequence = new XmlSchemaSequence();
            schemaType.setParticle(sequence);
            sequence.getItems().add(WsdlBuilder.createSchemaElement("id", Constants.XSD_LONG, 1, 1));
        }

        @Override
        public void createResponseSchema(XmlSchema schema, XmlSchemaComplexType schemaType) {
            XmlSchemaSequence sequence = new XmlSchemaSequence();
            schemaType.setParticle(sequence);
            // The entity's complex type is created in the schema first so that its QName can be
            // used as the type of the element named after the entity, with bounds 0 and 1.
            XmlSchemaComplexType typeType = ServiceUtil.createInstanceSchemaType(schema, type);
            sequence.getItems().add(WsdlBuilder.createSchemaElement(type.getName(), typeType.getQName(), 0, 1));
        }
    }
}
