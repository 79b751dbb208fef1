/*
 * Exposes one read service per master entity of every master view, each looking up a single master
 * record by its numeric id. createServices iterates the views and the entities inside each,
 * creating a GetMasterByIdServiceImpl for every entity. execute parses the id, queries the
 * transaction's master accessor for that entity and, if a record is found, appends it to the
 * response with NO_SELECTOR. The schema methods describe a request holding one long id and a
 * response holding at most one record of the entity's type.
 */
package com.garnolor.nme.internal.engine.services.handlers;

import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.exec.INmeExecutor;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeMasterView;
import com.garnolor.nme.core.model.INmeModels;
import com.garnolor.nme.core.model.trans.INmeMasterAccessor;
import com.garnolor.nme.core.model.trans.INmeMasterRecord;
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
 * Bundle of services for retrieve MASTER record by id
 * 
 */
public class GetMasterByIdServiceBundle implements INmeServiceCreator {

    // factory method for creating service implementations
    @Override
    public Collection<INmeService> createServices(INmeModels models, INmeExecutor executor, INmeSecurity security,
            INmeAccessControlHandler accessHandler, INmeConfigContext ctx) {
        // Views are walked in the order the master model returns them, and entities inside each
        // view; a view with no entities contributes nothing.
        Collection<INmeService> ret = new ArrayList<>();
        // for all master entities in model create special implementation of NMO service
        for (INmeMasterView view : models.getDataModel().getMasterModel().getMasterViews()) {
            for (INmeMasterEntity type : view.getEntities()) {
                ret.add(new GetMasterByIdServiceImpl(models, security, type, accessHandler));
            }
        }
        return ret;
    }

    /**
     * Implementation of NMO service
     */
    public static class GetMasterByIdServiceImpl extends NmeReadDataServiceBase implements INmeService {
        private final String name;
        private final INmeMasterEntity type;
        private final INmeAccessControlHandler accessHandler;

        public GetMasterByIdServiceImpl(INmeModels models, INmeSecurity security, INmeMasterEntity type,
                INmeAccessControlHandler accessHandler) {
            super(models, security);
            this.type = type;
            this.accessHandler = accessHandler;
            // The name combines the entity name with the name of its view, e.g. entity Party in
            // view Norm gives getPartyNormById, so equally named entities from different views get
            // different names.
            name = "get" + type.getName() + type.getView().getName() + "ById";
        }

        @Override
        public void execute(Element input, Element response, INmeOnlineTransaction trans,
                INmeServiceRequestInfo requestInfo) throws NmeException {
            // retrieve input data
            Element el = XmlDomUtil.getSingleChild(input, "id", true);
            // Non-numeric or out-of-range id text makes Long.parseLong throw NumberFormatException
            // rather than NmeException.
            long id = Long.parseLong(XmlDomUtil.getTextFromChilds(el));
            // perform accessor operation (get master/instance accessor)
            INmeMasterAccessor acc = trans.getMasterAccessor(type);
            // A null result means no record has this id; nothing is appended and the response
            // stays empty, as the optional response element allows.
            INmeMasterRecord rec = acc.findFirst(NmeSearch.byId(id));
            if (rec != null) {
                // NO_SELECTOR accepts every record but selects no relationship, so no related
                // records are chosen for output alongside this one.
                ServiceUtil.appendMasterRecord(rec, response, IRelationshipSelector.NO_SELECTOR, accessHandler,
                        requestInfo.getIdentity());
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
            // The request type is a sequence with one xsd:long id element, bounds 1 and 1,
            // mirroring the single child read in execute.
            XmlSchemaSequence sequence = new XmlSchemaSequence();
            schemaType.setParticle(sequence);
            sequence.getItems().add(WsdlBuilder.createSchemaElement("id", Constants.XSD_LONG, 1, 1));
        }

        @Override
        public void createResponseSchema(XmlSchema schema, XmlSchemaComplexType schemaType) {
            XmlSchemaSequence sequence = new XmlSchemaSequence();
            schemaType.setParticle(sequence);
            // The master entity's complex type is added to the schema before its QName is
            // referenced by the element named after the entity, which has bounds 0 and 1.
            XmlSchemaComplexType typeType = ServiceUtil.createMasterSchemaType(schema, type);
            sequence.getItems().add(WsdlBuilder.createSchemaElement(type.getName(), typeType.getQName(), 0, 1));
        }
    }
}
