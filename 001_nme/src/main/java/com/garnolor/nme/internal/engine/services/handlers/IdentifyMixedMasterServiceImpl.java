/*
 * Identifies a master record from input given directly in master-layer columns rather than as
 * source-layer instance records. execute parses the record element into a record created by the
 * firewall's master identify request, runs the request, and appends only the first returned master
 * record. No match metadata or proposals are written. The request is passed to safeDispose in a
 * finally block. The schema methods declare one required record in the request and an optional
 * master element, plus related master types, in the response.
 */
package com.garnolor.nme.internal.engine.services.handlers;

import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeClientErrorException;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeIdentifyFirewall;
import com.garnolor.nme.core.model.INmeMasterColumn;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.MasterColumnOrigin;
import com.garnolor.nme.core.model.trans.INmeMasterRecord;
import com.garnolor.nme.core.model.trans.INmeMutableBaseRecord;
import com.garnolor.nme.core.security.INmeServiceRequestInfo;
import com.garnolor.nme.core.services.INmeAccessControlHandlerConfig;
import com.garnolor.nme.core.services.INmeService;
import com.garnolor.nme.internal.engine.services.WsdlBuilder;
import com.garnolor.nme.io.DisposableHolder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaSequence;
import org.w3c.dom.Element;

public class IdentifyMixedMasterServiceImpl extends AbstractIdentifyMasterServiceImpl implements INmeService {
    
    /**
     * Created once per service instance for this master type; every execute call creates its own
     * request from it.
     */
    private final INmeIdentifyFirewall.INmeDqfMasterIdentifyService dqfIdentify;
    
    public IdentifyMixedMasterServiceImpl(
            INmeMasterEntity type,
            String name,
            INmeAccessControlHandlerConfig.INmeAccessControlHandler accessHandler,
            INmeDataModel model,
            INmeConfigContext ctx)
    throws NmeConfigException {
        // The name is passed on unchanged; no default name is computed here.
        super(type, name, accessHandler, model, ctx);
        dqfIdentify = model.getDataQualityFirewall().createMasterIdentifyService(type);
        // A master type with no matching action in its authoring settings fails configuration, so
        // no service instance is built for it.
        if (type.getAuthoring().getMatchingAction() == null) throw new NmeConfigException(ctx, "Master type has not matching action: " + type.getName());
    }
    
    @Override
    public void execute(Element input, Element response, INmeServiceRequestInfo requestInfo) throws NmeException {
        // Decides which relationships of the returned master record are written to the response.
        IRelationshipSelector relSel = RelationshipSelector.parse(input, "preloadedRelationships");
        Element recEl = getRecordElement(input);
        INmeIdentifyFirewall.INmeDqfMasterIdentifyRequest dqfRequest = null;
        try {
            dqfRequest = dqfIdentify.createRequest(requestInfo);
            parseRecord(recEl, dqfRequest, type);
            // The firewall result is cast so that its records can be read as master records.
            INmeIdentifyFirewall.INmeDqfIdentifyResult<INmeMasterRecord> result = (INmeIdentifyFirewall.INmeDqfIdentifyResult<INmeMasterRecord>) dqfRequest.execute();
            Iterator<INmeMasterRecord> iterator = result.getRecords().iterator();
            // Only the first returned master is written; when nothing matches, the response stays
            // empty.
            if (iterator.hasNext()) {
                INmeMasterRecord master = iterator.next();
                ServiceUtil.appendMasterRecord(master, response, relSel, accessHandler, requestInfo.getIdentity());
            }
        } finally {
            DisposableHolder.safeDispose(dqfRequest);
        }
    }
    
    /**
     * Builds a flat record of the master type from the required "attributes" element. No
     * relationships element is read, so nested records are not supported here. Each child element
     * must name a column whose origin is MASTER; any other name is a client error. The returned
     * record is not used by execute.
     */
    private INmeMutableBaseRecord parseRecord(
            Element recEl, INmeIdentifyFirewall.INmeDqfMasterIdentifyRequest dqfRequest, INmeMasterEntity type) throws NmeException {
        // The created record is cast to a mutable base record so that setValue can be called on
        // it.
        INmeMutableBaseRecord rec = (INmeMutableBaseRecord) dqfRequest.createRecord(type);
        Element attEl = XmlDomUtil.getSingleChild(recEl, "attributes", false);
        if (attEl == null) throw new NmeClientErrorException("Missing element {0} on {1}.", "attributes", recEl.getLocalName());
        for (Element el : XmlDomUtil.getChildElements(attEl)) {
            String attName = el.getLocalName();
            INmeMasterColumn col = type.getColumnByName(attName);
            // Columns of any origin other than MASTER are rejected with the same "not found"
            // message as unknown names.
            if (col == null || col.getOrigin() != MasterColumnOrigin.MASTER) {
                throw new NmeClientErrorException("Column \"{0}\" not found on {1} master input layer", attName, type.getName());
            }
            // The element text is converted by the column's type before it is stored under the
            // column's name.
            rec.setValue(col.getName(), col.getType().fromObject(XmlDomUtil.getTextFromChilds(el)));
        }
        return rec;
    }
    
    @Override
    public void createRequestSchema(XmlSchema schema, XmlSchemaComplexType schemaType) {
        XmlSchemaSequence sequence = new XmlSchemaSequence();
        schemaType.setParticle(sequence);
        // The record type is built from the master entity itself, matching the columns that
        // parseRecord accepts.
        XmlSchemaComplexType recordType = createRecordSchemaType(schema, type, new HashMap<>(), false);
        // Unlike the instance-based identify request, there is no sourceSystem element, only the
        // record and the preloaded relationships.
        sequence.getItems().add(WsdlBuilder.createSchemaElement("record", recordType.getQName(), 1, 1));
        ServiceUtil.addPreloadedRelationshipsToSchema(schema, sequence.getItems(), null);
    }
    
    @Override
    public void createResponseSchema(XmlSchema schema, XmlSchemaComplexType schemaType) {
        XmlSchemaSequence sequence = new XmlSchemaSequence();
        schemaType.setParticle(sequence);
        // The requested master type is created first and used for the single optional top-level
        // element.
        XmlSchemaComplexType typeType = ServiceUtil.createMasterSchemaType(schema, type);
        sequence.getItems().add(WsdlBuilder.createSchemaElement(type.getName(), typeType.getQName(), 0, 1));
        // All master types of the view are registered before relationships are added, so
        // relationship elements can refer to any of them through typeMap.
        Map<INmeMasterEntity, XmlSchemaComplexType> typeMap = new HashMap<>();
        typeMap.put(type, typeType);
        for (INmeMasterEntity masterType : type.getView().getEntities()) {
            if (type.equals(masterType)) continue; // already added
            XmlSchemaComplexType masterTypeType = ServiceUtil.createMasterSchemaType(schema, masterType);
            typeMap.put(masterType, masterTypeType);
        }
        for (INmeMasterEntity masterType : type.getView().getEntities()) {
            ServiceUtil.addRelationshipsToSchemaType(schema, masterType, typeMap);
        }
    }
    
}
