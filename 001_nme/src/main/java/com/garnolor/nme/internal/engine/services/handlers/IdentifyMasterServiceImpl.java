/*
 * Exposes a web service that takes one source-system record in XML, with optional nested related
 * records, and identifies the master record it belongs to through the data quality firewall.
 * execute resolves the named source system and creates a per-call identify request. It fills the
 * request through the recursive parseRecord, runs it, and writes the matched master record and any
 * match proposals into the response. The request is passed to safeDispose in a finally block.
 * createRequestSchema and createResponseSchema declare XML Schema types for the same element
 * shapes that execute reads and writes.
 */
package com.garnolor.nme.internal.engine.services.handlers;

import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeClientErrorException;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeIdentifyFirewall;
import com.garnolor.nme.core.model.INmeInstanceColumn;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeInstanceRelationship;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeSourceSystem;
import com.garnolor.nme.core.model.InstanceColumnOrigin;
import com.garnolor.nme.core.model.trans.INmeMasterRecord;
import com.garnolor.nme.core.model.trans.INmeMatchProposalRecord;
import com.garnolor.nme.core.model.trans.INmeMutableInstanceRecord;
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
import org.apache.ws.commons.schema.constants.Constants;
import org.w3c.dom.Element;

public class IdentifyMasterServiceImpl extends AbstractIdentifyMasterServiceImpl implements INmeService {
    
    /**
     * Created once per service instance for this master entity and shared by every execute call;
     * each call derives its own request from it.
     */
    private final INmeIdentifyFirewall.INmeDqfIdentifyService dqfIdentify;
    
    public IdentifyMasterServiceImpl(
            INmeMasterEntity type,
            String name,
            INmeAccessControlHandlerConfig.INmeAccessControlHandler accessHandler,
            INmeDataModel model,
            INmeConfigContext ctx)
    throws NmeConfigException {
        // When no name is configured, the default is "identify" plus the entity name plus its view
        // name, so entity "Party" in view "Main" gives "identifyPartyMain".
        super(
                type,
                name != null ? name : "identify" + type.getName() + type.getView().getName(),
                accessHandler,
                model,
                ctx);
        dqfIdentify = model.getDataQualityFirewall().createIdentifyService(type);
    }
    
    @Override
    public void execute(Element input, Element response, INmeServiceRequestInfo requestInfo) throws NmeException {
        // Decides which relationships of returned master records are written; the same selector is
        // applied to the main match and to every full proposal.
        IRelationshipSelector relSel = RelationshipSelector.parse(input, "preloadedRelationships");
        Element ssEl = XmlDomUtil.getSingleChild(input, "sourceSystem", false);
        // sourceSystem is mandatory, and a missing element is reported as a client error before
        // any firewall request exists, so nothing needs disposing on this path.
        if (ssEl == null) throw new NmeClientErrorException("Missing argument {0}.", "sourceSystem");
        // The element's text is looked up by name in the instance layer; an unknown name becomes a
        // client error rather than a null source system further down.
        String ssElContent = XmlDomUtil.getTextFromChilds(ssEl);
        INmeSourceSystem system = model.getInstanceLayer().getSourceSystemByName(ssElContent);
        if (system == null) throw new NmeClientErrorException("Source system \"{0}\" does not exist.", ssElContent);
        Element recEl = getRecordElement(input);
        // Declared outside the try so the finally block can dispose it; if createRequest throws,
        // it is still null when safeDispose is called.
        INmeIdentifyFirewall.INmeDqfIdentifyRequest dqfRequest = null;
        try {
            dqfRequest = dqfIdentify.createRequest(requestInfo);
            // The input is parsed as the instance entity linked to this master entity through its
            // consolidation, so the accepted attributes are source-layer columns, not master
            // columns.
            parseRecord(recEl, dqfRequest, type.getConsolidation().getCorrespondingInstanceEntity(), system);
            INmeIdentifyFirewall.INmeDqfIdentifyResult<INmeMasterRecord> result = dqfRequest.execute();
            Iterator<INmeMasterRecord> iterator = result.getRecords().iterator();
            // Only the first master record of the result is written, and any further records are
            // ignored; with no match, neither matchMetadata nor the master element appears, which
            // fits their 0..1 occurrence in the response schema.
            if (iterator.hasNext()) {
                INmeMasterRecord master = iterator.next();
                Element matchMdEl = XmlDomUtil.appendNewElement(response, "matchMetadata");
                ServiceUtil.appendTextElement(matchMdEl, "matchRelatedId", result.getMatchRelatedId());
                ServiceUtil.appendTextElement(matchMdEl, "matchQuality", result.getMatchQuality());
                ServiceUtil.appendTextElement(matchMdEl, "matchRuleName", result.getMatchRuleName());
                ServiceUtil.appendMasterRecord(master, response, relSel, accessHandler, requestInfo.getIdentity());
            }
            if (!result.getProposals().isEmpty()) {
                Element proposalsEl = XmlDomUtil.appendNewElement(response, "proposals");
                // Picks the proposal form by count: with maxProposalCount 10, three proposals are
                // loaded and written in full as "proposal" elements, while ten or more are written
                // only as "proposalMetadata" attributes without loading master records.
                if (result.getProposals().size() < maxProposalCount) {
                    // Each loaded proposal gets its own matchMetadata block followed by its master
                    // record, which is the proposalFullType shape.
                    for (INmeIdentifyFirewall.INmeDqfIdentifyResult.NmeProposedMaster<INmeMasterRecord> proposedMaster : result.loadProposals()) {
                        Element proposalEl = XmlDomUtil.appendNewElement(proposalsEl, "proposal");
                        Element matchMdEl = XmlDomUtil.appendNewElement(proposalEl, "matchMetadata");
                        ServiceUtil.appendTextElement(matchMdEl, "matchRelatedId", proposedMaster.proposal.getMatchRelatedId());
                        ServiceUtil.appendTextElement(matchMdEl, "matchQuality", proposedMaster.proposal.getMatchQuality());
                        ServiceUtil.appendTextElement(matchMdEl, "matchRuleName", proposedMaster.proposal.getMatchRuleName());
                        ServiceUtil.appendMasterRecord(proposedMaster.masterRecord, proposalEl, relSel, accessHandler, requestInfo.getIdentity());
                    }
                } else {
                    for (INmeMatchProposalRecord proposal : result.getProposals()) {
                        Element proposalEl = XmlDomUtil.appendNewElement(proposalsEl, "proposalMetadata");
                        // The master id comes from the proposal's "related_master_id" value, so
                        // this branch writes the id without loading the master record.
                        XmlDomUtil.setAttribute(proposalEl, "masterId", proposal.getValue("related_master_id"));
                        XmlDomUtil.setAttribute(proposalEl, "matchRelatedId", proposal.getMatchRelatedId());
                        XmlDomUtil.setAttribute(proposalEl, "matchQuality", proposal.getMatchQuality());
                        XmlDomUtil.setAttribute(proposalEl, "matchRuleName", proposal.getMatchRuleName());
                    }
                }
            }
        } finally {
            // Runs on success and on every exception, releasing the per-call request.
            DisposableHolder.safeDispose(dqfRequest);
        }
    }
    
    /**
     * Creates a record of recType inside the firewall request and fills it from the XML. Every
     * child of the required "attributes" element names a column and carries its value as text.
     * Each optional "relationships" child names a relationship whose children are parsed
     * recursively as records of the target entity, with no depth limit. Any unknown name aborts
     * the whole call with a client error. execute ignores the returned record; the recursive calls
     * use it to link parent and child.
     */
    private INmeMutableInstanceRecord parseRecord(
            Element recEl, INmeIdentifyFirewall.INmeDqfIdentifyRequest dqfRequest, INmeInstanceEntity recType, INmeSourceSystem system) throws NmeException {
        INmeMutableInstanceRecord rec = dqfRequest.createRecord(recType, system);
        Element attEl = XmlDomUtil.getSingleChild(recEl, "attributes", false);
        if (attEl == null) throw new NmeClientErrorException("Missing element {0} on {1}.", "attributes", recEl.getLocalName());
        for (Element el : XmlDomUtil.getChildElements(attEl)) {
            String attName = el.getLocalName();
            INmeInstanceColumn col = recType.getColumnByName(attName);
            // Only columns whose origin is SOURCE or SOURCE_ID may be supplied; unknown columns
            // and columns of any other origin are rejected alike.
            if (col == null || col.getOrigin() != InstanceColumnOrigin.SOURCE && col.getOrigin() != InstanceColumnOrigin.SOURCE_ID) {
                throw new NmeClientErrorException("Column \"{0}\" not found on {1} instance source layer", attName, type.getName());
            }
            // The text content is converted by the column's type, and the value is stored under
            // the column's own name.
            rec.setValue(col.getName(), col.getType().fromObject(XmlDomUtil.getTextFromChilds(el)));
        }
        // The relationships element is optional; without it the record has no children.
        Element relEl = XmlDomUtil.getSingleChild(recEl, "relationships", false);
        if (relEl != null) {
            for (Element el : XmlDomUtil.getChildElements(relEl)) {
                String relName = el.getLocalName();
                INmeInstanceRelationship rel = recType.getRelationshipByName(relName);
                if (rel == null) throw new NmeClientErrorException("Relationship \"{0}\" not found on {1}.", relName, recType.getName());
                INmeInstanceEntity kidType = rel.getTargetEntity();
                // The reverse relationship is looked up on the target entity; if it is missing,
                // the assertion fails as a model problem and is not treated as a client error.
                INmeInstanceRelationship revRel = kidType.getRelationshipByName(rel.getReverseRelationshipName());
                AssertUtil.assertNotNull(revRel, "Cannot find reverse relationship for " + relName);
                // Every child is linked in both directions, parent to child through rel and child
                // to parent through revRel, so the firewall can navigate the graph from either
                // end.
                for (Element kidEl : XmlDomUtil.getChildElements(el)) {
                    INmeMutableInstanceRecord kid = parseRecord(kidEl, dqfRequest, kidType, system);
                    rec.addRelatedRecord(rel, kid);
                    kid.addRelatedRecord(revRel, rec);
                }
            }
        }
        return rec;
    }
    
    @Override
    public void createRequestSchema(XmlSchema schema, XmlSchemaComplexType schemaType) {
        XmlSchemaSequence sequence = new XmlSchemaSequence();
        schemaType.setParticle(sequence);
        INmeInstanceEntity instanceType = type.getConsolidation().getCorrespondingInstanceEntity();
        // The record type is built from the same instance entity that execute parses against, so
        // the schema and the accepted attributes agree.
        XmlSchemaComplexType recordType = createRecordSchemaType(schema, instanceType, new HashMap<>(), true);
        // The request sequence is sourceSystem, then record, then the preloaded-relationship
        // elements; both sourceSystem and record are required exactly once.
        sequence.getItems().add(WsdlBuilder.createSchemaElement("sourceSystem", Constants.XSD_STRING, 1, 1));
        sequence.getItems().add(WsdlBuilder.createSchemaElement("record", recordType.getQName(), 1, 1));
        ServiceUtil.addPreloadedRelationshipsToSchema(schema, sequence.getItems(), null);
    }
    
    @Override
    public void createResponseSchema(XmlSchema schema, XmlSchemaComplexType schemaType) {
        XmlSchemaSequence sequence = new XmlSchemaSequence();
        schemaType.setParticle(sequence);
        XmlSchemaComplexType matchMdType = createMatchMetadataType(schema);
        sequence.getItems().add(WsdlBuilder.createSchemaElement("matchMetadata", matchMdType.getQName(), 0, 1));
        // The requested entity's type is created first because the top-level element and
        // proposalFullType both refer to it.
        XmlSchemaComplexType typeType = ServiceUtil.createMasterSchemaType(schema, type);
        sequence.getItems().add(WsdlBuilder.createSchemaElement(type.getName(), typeType.getQName(), 0, 1));
        addProposalsType(schema, sequence, typeType, matchMdType);
        // Types for every entity in the view are created before any relationships are added, so
        // that relationship elements can refer to the type of any entity through typeMap.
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
    
    /**
     * Declares the named type "matchMetadataType" with three required elements in the order
     * execute writes them: the related id as a long, the quality as a decimal and the rule name as
     * a string. The top-level matchMetadata element and proposalFullType both use it.
     */
    private XmlSchemaComplexType createMatchMetadataType(XmlSchema schema) {
        // matchMetadata
        XmlSchemaSequence mdSequence = new XmlSchemaSequence();
        XmlSchemaComplexType mdType = WsdlBuilder.createSchemaComplexType(schema, "matchMetadataType", mdSequence);
        mdSequence.getItems().add(WsdlBuilder.createSchemaElement("matchRelatedId", Constants.XSD_LONG, 1, 1));
        mdSequence.getItems().add(WsdlBuilder.createSchemaElement("matchQuality", Constants.XSD_DECIMAL, 1, 1));
        mdSequence.getItems().add(WsdlBuilder.createSchemaElement("matchRuleName", Constants.XSD_STRING, 1, 1));
        return mdType;
    }
    
    /**
     * Declares the full and simple proposal types and the "proposalsType" container, then adds an
     * optional "proposals" element to the response sequence. The simple form's four required
     * attributes are the ones set in the metadata-only branch of execute.
     */
    private void addProposalsType(XmlSchema schema, XmlSchemaSequence parentSequence, XmlSchemaComplexType typeType, XmlSchemaComplexType matchMdType) {
        // proposal full
        XmlSchemaSequence proposalFullSequence = new XmlSchemaSequence();
        XmlSchemaComplexType proposalFullType = WsdlBuilder.createSchemaComplexType(schema, "proposalFullType", proposalFullSequence);
        proposalFullSequence.getItems().add(WsdlBuilder.createSchemaElement("matchMetadata", matchMdType.getQName(), 1, 1));
        proposalFullSequence.getItems().add(WsdlBuilder.createSchemaElement(type.getName(), typeType.getQName(), 1, 1));
        // proposal simple
        XmlSchemaSequence proposalSimpleSequence = new XmlSchemaSequence();
        XmlSchemaComplexType proposalSimpleType = WsdlBuilder.createSchemaComplexType(schema, "proposalSimpleType", proposalSimpleSequence);
        proposalSimpleSequence.getItems().add(WsdlBuilder.createSchemaAttribute("masterId", Constants.XSD_LONG, true));
        proposalSimpleSequence.getItems().add(WsdlBuilder.createSchemaAttribute("matchRelatedId", Constants.XSD_LONG, true));
        proposalSimpleSequence.getItems().add(WsdlBuilder.createSchemaAttribute("matchQuality", Constants.XSD_DECIMAL, true));
        proposalSimpleSequence.getItems().add(WsdlBuilder.createSchemaAttribute("matchRuleName", Constants.XSD_STRING, true));
        // proposals
        XmlSchemaSequence proposalsSequence = new XmlSchemaSequence();
        XmlSchemaComplexType proposalsType = WsdlBuilder.createSchemaComplexType(schema, "proposalsType", proposalsSequence);
        parentSequence.getItems().add(WsdlBuilder.createSchemaElement("proposals", proposalsType.getQName(), 0, 1));
        // Execute writes the full proposal form as proposal elements and the short form as
        // proposalMetadata elements.
        proposalsSequence.getItems().add(WsdlBuilder.createSchemaElement("proposal", proposalFullType.getQName(), 0, Long.MAX_VALUE));
        proposalsSequence.getItems().add(WsdlBuilder.createSchemaElement("proposalMetadata", proposalSimpleType.getQName(), 0,	Long.MAX_VALUE));
    }
}
