/*
 * A read service that finds one master record named by a startWith element, walks zero or more
 * named relationships from it hop by hop, and writes every record it reaches into a list element
 * of the response. execute drives the flow: locateInitial gives a list of zero or one record,
 * iterateTraversals replaces that list once per traversal child through traverse, and each final
 * record is appended using the preloaded-relationship selector, the access handler and the
 * caller's identity. createRequestSchema and createResponseSchema describe the same request and
 * response shapes as XML Schema types.
 */
package com.garnolor.nme.internal.engine.services.handlers;

import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.nme.core.NmeClientErrorException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeMasterRelationship;
import com.garnolor.nme.core.model.INmeMasterView;
import com.garnolor.nme.core.model.INmeModels;
import com.garnolor.nme.core.model.INmeOriginId;
import com.garnolor.nme.core.model.trans.INmeMasterAccessor;
import com.garnolor.nme.core.model.trans.INmeMasterRecord;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;
import com.garnolor.nme.core.security.INmeSecurity;
import com.garnolor.nme.core.security.INmeServiceRequestInfo;
import com.garnolor.nme.core.services.INmeAccessControlHandlerConfig;
import com.garnolor.nme.core.services.INmeService;
import com.garnolor.nme.internal.engine.services.WsdlBuilder;
import com.garnolor.nme.util.NmeSearch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaChoice;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaSequence;
import org.apache.ws.commons.schema.constants.Constants;
import org.w3c.dom.Element;

public class TraversalMasterServiceImpl extends NmeReadDataServiceBase implements INmeService {

  private final String name;
  /**
   * Supplies the entities that startWith may name and the entities listed in the response schema.
   */
  private final INmeMasterView view;
  /**
   * Passed to every appended record together with the caller identity from the request info.
   */
  private final INmeAccessControlHandlerConfig.INmeAccessControlHandler accessHandler;


  public TraversalMasterServiceImpl(INmeModels models, INmeSecurity security, String name, INmeMasterView view, INmeAccessControlHandlerConfig.INmeAccessControlHandler accessHandler) {
    super(models, security);
    this.view = view;
    this.accessHandler = accessHandler;
    this.name = name;
  }

  @Override
  public void execute(Element input, Element response, final INmeOnlineTransaction trans, final INmeServiceRequestInfo requestInfo) throws NmeException {
    // Parsed up front; it decides which relationships are written out with each record in the
    // result list.
    IRelationshipSelector relSel =  RelationshipSelector.parse(input, "preloadedRelationships");
    Element startEl = XmlDomUtil.getSingleChild(input, "startWith", true);
    List<INmeMasterRecord> current = locateInitial(startEl, trans);
    Element traversalEl  = XmlDomUtil.getSingleChild(input, "traversal", false);
    // Without a traversal element the result is just the start record, or nothing if it was not
    // found.
    if (traversalEl != null) {
      Element[] traversalElems = XmlDomUtil.getChildElements(traversalEl);
      current = iterateTraversals(traversalElems, current);
    }
    // The list element is appended even when no records remain, so an empty result is an empty
    // list, not a missing element.
    Element listEl = XmlDomUtil.appendNewElement(response, "list");
    for (INmeMasterRecord rec : current) {
      ServiceUtil.appendMasterRecord(rec, listEl, relSel, accessHandler, requestInfo.getIdentity());
    }
  }

  /**
   * Exactly one addressing mode is allowed: id alone, or origin and sourceId together. Giving id
   * with either of the others, or only one of origin and sourceId, throws. A valid key that
   * matches nothing yields an empty list, not an error.
   */
  private List<INmeMasterRecord> locateInitial(Element startEl, INmeOnlineTransaction trans) throws NmeException {
    String entity = XmlDomUtil.getAttributeValueNotNull(startEl, "entity");
    INmeMasterEntity entType = this.view.getEntity(entity);
    if (entType == null) {
      throw new NmeClientErrorException("Entity {0} not found", entity);
    }
    INmeMasterAccessor acc = trans.getMasterAccessor(entType);
    String idAttr = XmlDomUtil.getAttributeValue(startEl, "id");
    String originAttr = XmlDomUtil.getAttributeValue(startEl, "origin");
    String sourceIdAttr = XmlDomUtil.getAttributeValue(startEl, "sourceId");
    INmeMasterRecord master = null;
    if (idAttr != null) {
      if (originAttr != null || sourceIdAttr != null) {
        throw new IllegalStateException("If id attribute is used, neither origin nor sourceId can be present.");
      }
      // A non-numeric id such as "12a" makes parseLong throw NumberFormatException.
      long id = Long.parseLong(idAttr);
      master = acc.findFirst(NmeSearch.byId(id));
    } else if (originAttr != null && sourceIdAttr != null){
      // Origin names are looked up on the instance entity that corresponds to the master entity's
      // consolidation, not on the master entity itself.
      INmeInstanceEntity instType = entType.getConsolidation().getCorrespondingInstanceEntity();
      INmeOriginId origin = instType.getOriginIdByName(originAttr);
      if (origin == null) {
        throw new IllegalStateException("Origin '" + originAttr +"' not found on " + entity);
      }
      master = acc.getMasterForSourceId(origin, sourceIdAttr);
    } else {
      throw new IllegalStateException("You must use either id or origin and sourceId on the startWith element.");
    }

    List<INmeMasterRecord> ret = new ArrayList<INmeMasterRecord>();
    if (master != null) {
      ret.add(master);
    }
    return ret;
  }

  /**
   * Traversals run in document order, each hop's output being the next hop's input. For example,
   * start [A], first hop gives [B1, B2], second hop runs from both B1 and B2. Once the list is
   * empty the loop stops, since later hops cannot produce records.
   */
  private List<INmeMasterRecord> iterateTraversals(Element[] traversalElems, List<INmeMasterRecord> current) throws NmeException {
    for (Element traversal : traversalElems) {
      if (current.isEmpty()) {
        break;
      }
      current = traverse(current, traversal);
    }
    return current;
  }

  /**
   * The relationship is resolved by name on each record's own entity, so one missing relationship
   * on any record fails the whole request. Results are concatenated in input order and not
   * de-duplicated: a record reached from two parents appears twice.
   */
  private List<INmeMasterRecord> traverse(List<INmeMasterRecord> current, Element traversal) throws NmeException {
    String relName = XmlDomUtil.getAttributeValueNotNull(traversal, "relationshipName");
    Element filterEl = XmlDomUtil.getSingleChild(traversal, "filter", false);
    // Built once per hop and reused for every record; with no filter child it lets all records
    // through.
    IFilterExpresion filterExpr = new XmlFilterExpression(filterEl);
    List<INmeMasterRecord> ret = new ArrayList<INmeMasterRecord>();
    for (INmeMasterRecord rec : current) {
      INmeMasterRelationship rel = rec.getEntity().getRelationshipByName(relName);
      if (rel == null) {
        throw new NmeClientErrorException("Relationship {0} does not exist on {1}", relName, rec.getEntity().getName());
      }

      // Each record's related records are filtered before being added, so the filter applies per
      // parent.
      ret.addAll(filterExpr.applyTo(rel.traverse(rec, 10000)));
    }
    return ret;
  }

  @Override
  public String getName() {
    return this.name;
  }

  @Override
  public String getGroup() {
    return "Complex read services";
  }

  @Override
  public void createRequestSchema(XmlSchema schema, XmlSchemaComplexType schemaType) {
    XmlSchemaSequence sequence = new XmlSchemaSequence();
    schemaType.setParticle(sequence);

    //startWith
    XmlSchemaComplexType startWith = WsdlBuilder.createSchemaComplexType(schema, "startWith",
            new XmlSchemaSequence());
    // Each of the three startWith attributes is declared with the same boolean flag passed to
    // createSchemaAttribute.
    startWith.getAttributes().add(WsdlBuilder.createSchemaAttribute("entity", Constants.XSD_STRING, true));
    startWith.getAttributes().add(WsdlBuilder.createSchemaAttribute("origin", Constants.XSD_STRING, true));
    startWith.getAttributes().add(WsdlBuilder.createSchemaAttribute("sourceId", Constants.XSD_STRING, true));
    // startWith is declared to occur exactly once (minimum 1, maximum 1).
    sequence.getItems().add(
        WsdlBuilder.createSchemaElement("startWith", startWith.getQName(), 1, 1));

    // traverse
    XmlSchemaSequence traversalSeq = new XmlSchemaSequence();
    XmlSchemaComplexType traversal = WsdlBuilder.createSchemaComplexType(schema, "traversal", traversalSeq);

    // The filter type returned here is reused when the preloaded-relationships part is added
    // below.
    XmlSchemaComplexType filter = ServiceUtil.addTraverseToSchemaAndReturnFilter(schema, traversalSeq.getItems());


    // traversal is optional (minimum 0, maximum 1), matching execute, which checks for its
    // absence.
    sequence.getItems().add(
        WsdlBuilder.createSchemaElement("traversal",traversal.getQName(), 0, 1));

    ServiceUtil.addPreloadedRelationshipsToSchema(schema, sequence.getItems(), filter);

  }

  @Override
  public void createResponseSchema(XmlSchema schema, XmlSchemaComplexType schemaType) {
    XmlSchemaSequence sequence = new XmlSchemaSequence();
    schemaType.setParticle(sequence);

    XmlSchemaChoice listChoice = new XmlSchemaChoice();
    XmlSchemaComplexType list = WsdlBuilder.createSchemaComplexType(schema, "list", listChoice);
    sequence.getItems().add(WsdlBuilder.createSchemaElement("list", list.getQName(), 1, 1));

    // Filled in the first loop so that the second loop can add relationship elements that refer to
    // the schema types of other entities; all types must exist before any relationship is added.
    Map<INmeMasterEntity, XmlSchemaComplexType> typeMap = new HashMap<INmeMasterEntity, XmlSchemaComplexType>();
    for (INmeMasterEntity masterType : this.view.getEntities()) {
      XmlSchemaSequence listSeq = new XmlSchemaSequence();
      listChoice.getItems().add(listSeq);
      XmlSchemaComplexType masterTypeType = ServiceUtil.createMasterSchemaType(schema, masterType);
      typeMap.put(masterType, masterTypeType);
      listSeq.getItems().add(WsdlBuilder.createSchemaElement(masterType.getName(), masterTypeType.getQName(), 0, Long.MAX_VALUE));
    }

    for (INmeMasterEntity masterType : this.view.getEntities()) {
      ServiceUtil.addRelationshipsToSchemaType(schema, masterType, typeMap);
    }
  }
}
