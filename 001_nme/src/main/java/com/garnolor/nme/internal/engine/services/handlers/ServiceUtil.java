/*
 * Turns engine records into DOM elements for service responses, builds the matching XML Schema
 * types used to generate the WSDL, and parses search request elements into search parameters. On
 * the record side, appendInstanceRecord and appendMasterRecord first check visibility, then a
 * buildContent overload writes a metadata element followed by an attributes element.
 * appendMasterRecord recurses through the relationships the selector picks. On the schema side,
 * createMasterSchemaType and createInstanceSchemaType build one type per entity, and the metadata
 * and attribute layouts follow the order that buildContent writes. addRelationshipsToSchemaType
 * must run after every master entity's type is in the map it receives. All values pass through
 * toTransportString, so dates and decimals are written the same way everywhere.
 */
package com.garnolor.nme.internal.engine.services.handlers;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.dqc.commons.util.DateUtil;
import com.garnolor.dqc.commons.util.NumberUtil;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.nme.core.NmeClientErrorException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.INmeColumnBase;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.INmeInstanceColumn;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeInstanceRecordMetadata;
import com.garnolor.nme.core.model.INmeMasterColumn;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeMasterRelationship;
import com.garnolor.nme.core.model.INmeRecordMetadata;
import com.garnolor.nme.core.model.MasterEntityType;
import com.garnolor.nme.core.model.batch.IProcessedRecordInfo;
import com.garnolor.nme.core.model.trans.INmeInstanceRecord;
import com.garnolor.nme.core.model.trans.INmeMasterRecord;
import com.garnolor.nme.core.persistence.NmeRelationalCondition;
import com.garnolor.nme.core.persistence.NmeRelationalOperator;
import com.garnolor.nme.core.persistence.NmeSearchParameters;
import com.garnolor.nme.core.services.INmeAccessControlHandlerConfig;
import com.garnolor.nme.internal.engine.model.trans.NmeVirtualInstanceMasterRecord;
import com.garnolor.nme.internal.engine.services.WsdlBuilder;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaObjectCollection;
import org.apache.ws.commons.schema.XmlSchemaSequence;
import org.apache.ws.commons.schema.XmlSchemaType;
import org.apache.ws.commons.schema.constants.Constants;
import org.w3c.dom.Element;

/**
 * Class with common utility methods used in this dir.
 */
public class ServiceUtil {

    public static final String SERVICE_ASYNC_SUFFIX = "Async";
    public static final String SERVICE_ASYNC_GET_SUFFIX = "AsyncGet";

    /** Maximum number of related records traversed per relationship. */
    public static final int DEFAULT_RELATIONSHIP_SIZE = 10000;

    /**
     * Fixed names of the shared metadata complex types. The metadata builders look these names up
     * in the schema, so each type is created at most once per schema and reused by every entity.
     */
    public static final String WSDL_INSTANCE_METADATA_TYPE = "instanceMetadataType";
    public static final String WSDL_MASTER_METADATA_TYPE = "masterMetadataType";

    /**
     * Append the record to the parent element if it is visible to the given identity.
     *
     * @param rec        the record to append
     * @param parent     the parent element
     * @param accessHandler access control overwrite
     * @param identity user identity accessing a resource
     * @throws NmeException the record cannot be added
     */
    public static void appendInstanceRecord(INmeInstanceRecord rec,
            Element parent,
            INmeAccessControlHandlerConfig.INmeAccessControlHandler accessHandler,
            IIdentity identity) throws NmeException {
        // An invisible record is dropped silently. No element is written, not even an empty one,
        // so the caller's list just has fewer children.
        if (!accessHandler.isVisible(rec, identity)) {
            return;
        }

        INmeInstanceEntity type = rec.getEntity();
        // The element is named after the entity. For example, an entity named "order" produces an
        // order element whose metadata and attributes children are filled by buildContent.
        Element item = XmlDomUtil.appendNewElement(parent, type.getName());
        buildContent(rec, item);
    }

    /**
     * Writes id, origin name, source system name and the active flag, then the optional instance
     * metadata fields. This order is the order of createInstanceRecordMetadata's sequence, which
     * XML Schema sequences require, so a reordering here must be mirrored there.
     */
    private static void buildContent(INmeInstanceRecord rec, Element parent) {
        Element mdEl = XmlDomUtil.appendNewElement(parent, "metadata");
        appendTextElement(mdEl, "id", rec.getId());
        appendTextElement(mdEl, "origin", rec.getOriginId().getName());
        appendTextElement(mdEl, "sourceSystem", rec.getOriginId().getSystem().getName());
        appendTextElement(mdEl, "active", Boolean.toString(rec.isActive()));
        // Java picks the appendMetadataElements overload from the declared type that getMetadata
        // returns, so the set of fields written follows that type.
        appendMetadataElements(mdEl, rec.getMetadata());

        //attributes
        Element attrEl = XmlDomUtil.appendNewElement(parent, "attributes");
        Collection<INmeInstanceColumn> columns = rec.getEntity().getColumns();
        for (INmeInstanceColumn col : columns) {
            String name = col.getName();
            Object val = rec.getValue(name);
            // The id column is skipped because id is already in metadata, and
            // createAttributesSchema omits it the same way. Null values produce no element, which
            // matches the minOccurs of 0 for every attribute in the schema.
            if (val != null && !name.equals("id")) {
                appendTextElement(attrEl, name, val);
            }
        }
    }

    /**
     * Append the record to the parent element if it is visible to the given identity.
     * Recursively append all relationships preloaded by the relationship selector.
     *
     * @param rec        the record to append
     * @param parent     the parent element
     * @param selector   which relationships should be preloaded (recursively)
     * @param accessHandler access control overwrite
     * @param identity user identity accessing a resource
     * @throws NmeException the record cannot be added
     */
    public static void appendMasterRecord(INmeMasterRecord rec, Element parent, IRelationshipSelector selector,
            INmeAccessControlHandlerConfig.INmeAccessControlHandler accessHandler,
            IIdentity identity) throws NmeException {
        // The same visibility gate applies at every level of the recursion, because related
        // records come back through this method.
        if (!accessHandler.isVisible(rec, identity)) {
            return;
        }

        INmeMasterEntity type = rec.getEntity();
        Element item = XmlDomUtil.appendNewElement(parent, type.getName());
        buildContent(rec, item);

        //relationships
        if (selector != IRelationshipSelector.NO_SELECTOR) {
            Element relsElem = XmlDomUtil.appendNewElement(item, "relationships");
            for (INmeMasterRelationship rel : type.getRelationships()) {
                String relName = rel.getName();
                // Each selected relationship gets an element named after it, even when traversal
                // returns no records or the child selector rejects all of them.
                if (selector.isSelectedRelationship(relName)) {
                    Element relItemEl = XmlDomUtil.appendNewElement(relsElem, relName);
                    // The child selector is built once per relationship. It decides both which
                    // related records are accepted and which relationships are expanded one level
                    // deeper.
                    IRelationshipSelector childSelector = selector.createChildSelector(relName);
                    // At most DEFAULT_RELATIONSHIP_SIZE (10000) related records are read per
                    // relationship of each record. The depth of the recursion is bounded only by
                    // the child selectors eventually returning NO_SELECTOR or selecting nothing.
                    for (INmeMasterRecord relRec : rel.traverse(rec, DEFAULT_RELATIONSHIP_SIZE)) {
                        if (childSelector.isAcceptedRecord(relRec)) {
                            // The recursive call repeats the visibility check, so a hidden related
                            // record is left out on its own while its visible siblings are still
                            // written.
                            appendMasterRecord(relRec, relItemEl, childSelector, accessHandler, identity);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds master content. The metadata layout depends on the record's class: a virtual instance
     * record writes the instance-shaped fields, and any other record writes the master-shaped
     * fields.
     */
    private static void buildContent(INmeMasterRecord rec, Element parent) {
        Element mdEl = XmlDomUtil.appendNewElement(parent, "metadata");
        appendTextElement(mdEl, "id", rec.getId());

        // The instanceof test is split around the active flag to keep the sequence order id,
        // origin, sourceSystem, active, and then the remaining fields. That is the order of the
        // instance metadata schema type.
        if (rec instanceof NmeVirtualInstanceMasterRecord) {
            NmeVirtualInstanceMasterRecord viRec = (NmeVirtualInstanceMasterRecord) rec;
            appendTextElement(mdEl, "origin", viRec.getInstanceOriginId().getName());
            appendTextElement(mdEl, "sourceSystem", viRec.getInstanceOriginId().getSystem().getName());
        }

        appendTextElement(mdEl, "active", Boolean.toString(rec.isActive()));
        // A virtual record's metadata comes from its instance metadata, so it carries the source
        // fields such as sourceTimestamp that the instance metadata type declares.
        if (rec instanceof NmeVirtualInstanceMasterRecord) {
            appendMetadataElements(mdEl, ((NmeVirtualInstanceMasterRecord) rec).getInstanceMetadata());
        } else {
            appendMetadataElements(mdEl, rec.getMetadata());
        }

        //attributes
        Element attrEl = XmlDomUtil.appendNewElement(parent, "attributes");
        Collection<INmeMasterColumn> columns = rec.getEntity().getColumns();
        for (INmeMasterColumn col : columns) {
            String name = col.getName();
            Object val = rec.getValue(name);
            if (val != null && !name.equals("id")) {
                appendTextElement(attrEl, name, val);
            }
        }
    }

    /**
     * Writes only the fields that are non-null, in the same order as createMasterRecordMetadata's
     * sequence after id and active.
     */
    private static void appendMetadataElements(Element mdEl, INmeRecordMetadata md) {
        maybeAppendTextElement(mdEl, "creationTid", md.getCreationTid());
        maybeAppendTextElement(mdEl, "lastUpdateTid", md.getLastUpdateTid());
        maybeAppendTextElement(mdEl, "deletionTid", md.getDeletionTid());
        maybeAppendTextElement(mdEl, "creationDate", md.getCreationDate());
        maybeAppendTextElement(mdEl, "lastUpdateDate", md.getLastUpdateDate());
        maybeAppendTextElement(mdEl, "deletionDate", md.getDeletionDate());
    }

    /**
     * Instance variant of the metadata writer. Its order interleaves the source fields, such as
     * lastSourceUpdateTid after lastUpdateTid, exactly as createInstanceRecordMetadata declares
     * them.
     */
    private static void appendMetadataElements(Element mdEl, INmeInstanceRecordMetadata md) {
        maybeAppendTextElement(mdEl, "sourceTimestamp", md.getSourceTimestamp());
        maybeAppendTextElement(mdEl, "creationTid", md.getCreationTid());
        maybeAppendTextElement(mdEl, "lastUpdateTid", md.getLastUpdateTid());
        maybeAppendTextElement(mdEl, "lastSourceUpdateTid", md.getLastSourceUpdateTid());
        maybeAppendTextElement(mdEl, "deletionTid", md.getDeletionTid());
        maybeAppendTextElement(mdEl, "creationDate", md.getCreationDate());
        maybeAppendTextElement(mdEl, "lastUpdateDate", md.getLastUpdateDate());
        maybeAppendTextElement(mdEl, "lastSourceUpdateDate", md.getLastSourceUpdateDate());
        maybeAppendTextElement(mdEl, "deletionDate", md.getDeletionDate());
    }

    /**
     * Appends a new element to a given element if the given value is not null.
     *
     * @param parent the parent
     * @param name   name of element
     * @param val    the value to write, skipped if null
     */
    public static void maybeAppendTextElement(Element parent, String name, Object val) {
        if (val != null) {
            appendTextElement(parent, name, val);
        }
    }

    /**
     * Adds one child element whose text comes from toTransportString and returns it. Callers that
     * need to add attributes to the new element can use the returned value.
     */
    public static Element appendTextElement(Element parent, String name, Object val) {
        Element el = XmlDomUtil.appendNewElement(parent, name);
        XmlDomUtil.appendText(el, toTransportString(val));
        return el;
    }

    /**
     * Date values use DateUtil's SOAP format, to fit the xsd:dateTime type in the schema, and
     * BigDecimal values go through NumberUtil.unscale before toString. Everything else uses
     * toString, so a Boolean becomes "true" or "false" and a Long becomes its decimal digits.
     */
    private static String toTransportString(Object val) {
        if (val == null) {
            return null;
        }
        if (val instanceof Date) {
            return DateUtil.formatSoapDate((Date) val);
        }
        if (val instanceof BigDecimal) {
            return NumberUtil.unscale((BigDecimal) val).toString();    //remove trailing zeros
        }
        //assume the other types have natural string representation
        return val.toString();
    }

    /**
     * Parse the search request into search parameters.
     *
     * @param searchEl search element
     * @param type     the searched entity
     * @return parsed search parameters
     */
    public static NmeSearchParameters parseSearch(Element searchEl, INmeEntityBase type) throws NmeClientErrorException {
        // A missing search element yields an empty parameter set rather than null, so callers can
        // always pass the result on.
        NmeSearchParameters ret = new NmeSearchParameters();
        if (searchEl == null) {
            return ret;
        }
        // Only the local name of each child element is used, so the namespace prefix is ignored.
        // Every child must name a column of the entity, and one unknown name rejects the whole
        // request with a client error.
        for (Element el : XmlDomUtil.getChildElements(searchEl)) {
            String attName = el.getLocalName();
            INmeColumnBase col = type.getColumnByName(attName);
            if (col == null) {
                throw new NmeClientErrorException("Column \"{0}\" not found on {1}", new Object[]{attName, type.getName()});
            }
            // The value counts as null only when the element has no child node at all. Whitespace
            // or a comment inside the element makes it take the text path instead.
            if (el.getFirstChild() == null) {
                //empty element means null value, <ns0:attrName/> or <ns0:attrName></ns0:attrName>
                ret.addParameter(col.getName(), null);
            } else {
                String value = XmlDomUtil.getTextFromChilds(el);
                EntityColumnType colType = col.getType();
                // A '*' turns the value into a LIKE condition only on STRING columns. For example,
                // a name element containing "Sm*" adds LIKE with "Sm*" unchanged. On other column
                // types the text, including the '*', goes to fromObject as is.
                if (colType == EntityColumnType.STRING && value.indexOf('*') >= 0) {
                    ret.addParameter(col.getName(), new NmeRelationalCondition(NmeRelationalOperator.LIKE, value));
                } else {
                    // Parameters are keyed by the name the column reports, not the element name. A
                    // repeated element for the same column calls addParameter again, and
                    // addParameter decides what happens then.
                    ret.addParameter(col.getName(), colType.fromObject(value));
                }
            }
        }

        return ret;
    }

    /**
     * A VIRTUAL master entity gets the instance metadata type, so its schema matches the origin
     * and source fields that buildContent writes for virtual instance records. For example, an
     * entity named "party" yields partyType, which refers to partyAttributesType.
     */
    public static XmlSchemaComplexType createMasterSchemaType(XmlSchema schema, INmeMasterEntity type) {
        XmlSchemaType metadataType = null;
        if (type.getMasterType() == MasterEntityType.VIRTUAL) {
            metadataType = createInstanceRecordMetadata(schema);
        } else {
            metadataType = createMasterRecordMetadata(schema);
        }
        XmlSchemaComplexType attrsType = createAttributesSchema(schema, type);

        return completeSchemaType(schema, type.getName() + "Type", metadataType, attrsType);
    }

    /**
     * Precondition: typeMap already holds the schema type for this entity and for every
     * relationship target. The lookups dereference those entries directly. The cast relies on the
     * sequence particle that completeSchemaType installs, and the optional relationships element
     * is appended after metadata and attributes.
     */
    public static void addRelationshipsToSchemaType(XmlSchema schema, INmeMasterEntity type, Map<INmeMasterEntity, XmlSchemaComplexType> typeMap) {
        XmlSchemaComplexType schemaType = typeMap.get(type);
        XmlSchemaSequence typeSeq = (XmlSchemaSequence) schemaType.getParticle();
        XmlSchemaSequence relsSeq = new XmlSchemaSequence();
        XmlSchemaComplexType relsType = WsdlBuilder.createSchemaComplexType(schema, type.getName() + "RelationshipsType", relsSeq);
        typeSeq.getItems().add(WsdlBuilder.createSchemaElement("relationships", relsType.getQName(), 0, 1));
        for (INmeMasterRelationship rel : type.getRelationships()) {
            INmeMasterEntity target = rel.getParent();
            // The target is the entity reached when traversing from this type. That is the parent
            // for a forward relationship and the child for a backward one, which matches the
            // records that traverse returns in appendMasterRecord.
            if (rel.isBackward()) {
                target = rel.getChild();
            }
            XmlSchemaSequence relsSeqSeq = new XmlSchemaSequence();
            // The wrapper type is named by the bare relationship name, with no suffix. It holds
            // any number of elements named after the target entity, like the relationship element
            // that appendMasterRecord fills.
            XmlSchemaComplexType relsSeqType = WsdlBuilder.createSchemaComplexType(schema, rel.getName(), relsSeqSeq);
            // A maxOccurs of Long.MAX_VALUE is how this builder requests an effectively unbounded
            // count of related records.
            relsSeqSeq.getItems().add(WsdlBuilder.createSchemaElement(target.getName(), typeMap.get(target).getQName(), 0, Long.MAX_VALUE));
            relsSeq.getItems().add(WsdlBuilder.createSchemaElement(rel.getName(), relsSeqType.getQName(), 0, 1));
        }
    }

    public static XmlSchemaComplexType createInstanceSchemaType(XmlSchema schema, INmeInstanceEntity type) {
        XmlSchemaType metadataType = createInstanceRecordMetadata(schema);
        XmlSchemaComplexType attrsType = createAttributesSchema(schema, type);

        return completeSchemaType(schema, type.getName() + "Type", metadataType, attrsType);
    }

    /**
     * Builds the record type as a sequence of exactly one metadata element followed by exactly one
     * attributes element. This is the same order in which both buildContent overloads write them.
     */
    private static XmlSchemaComplexType completeSchemaType(XmlSchema schema, String name,
            XmlSchemaType metadataType, XmlSchemaComplexType attributesType) {
        XmlSchemaSequence typeSeq = new XmlSchemaSequence();
        XmlSchemaComplexType schemaType = WsdlBuilder.createSchemaComplexType(schema, name, typeSeq);
        typeSeq.getItems().add(WsdlBuilder.createSchemaElement("metadata", metadataType.getQName(), 1, 1));
        typeSeq.getItems().add(WsdlBuilder.createSchemaElement("attributes", attributesType.getQName(), 1, 1));
        return schemaType;
    }

    /**
     * Each non-id column becomes an optional element typed by getSchemaType, in the entity's
     * column order. That is also the order buildContent writes values in, so the sequence
     * validates.
     */
    private static XmlSchemaComplexType createAttributesSchema(XmlSchema schema, INmeEntityBase type) {
        //attributes
        XmlSchemaSequence attrsSeq = new XmlSchemaSequence();
        XmlSchemaComplexType attrsType = WsdlBuilder.createSchemaComplexType(schema, type.getName() + "AttributesType", attrsSeq);
        for (INmeColumnBase column : type.getColumns()) {
            if (!column.getName().equals("id")) {
                // A column type that getSchemaType does not map throws IllegalArgumentException
                // here, which aborts building the whole schema.
                QName typeName = getSchemaType(column.getType());
                XmlSchemaElement columnElem = WsdlBuilder.createSchemaElement(column.getName(), typeName, 0, 1);
                attrsSeq.getItems().add(columnElem);
            }
        }

        return attrsType;
    }

    /**
     * Returns the existing type when one with this name is already in the schema, so every entity
     * shares it. Otherwise it creates the type with id, origin, sourceSystem, active and
     * sourceTimestamp required and the remaining fields optional.
     */
    private static XmlSchemaType createInstanceRecordMetadata(XmlSchema schema) {
        if (schema.getTypeByName(WSDL_INSTANCE_METADATA_TYPE) != null) {
            return schema.getTypeByName(WSDL_INSTANCE_METADATA_TYPE);
        }

        XmlSchemaSequence metadataSeq = new XmlSchemaSequence();
        XmlSchemaComplexType metadataType = WsdlBuilder.createSchemaComplexType(schema, WSDL_INSTANCE_METADATA_TYPE, metadataSeq);
        metadataSeq.getItems().add(WsdlBuilder.createSchemaElement("id", Constants.XSD_LONG, 1, 1));
        metadataSeq.getItems().add(WsdlBuilder.createSchemaElement("origin", Constants.XSD_STRING, 1, 1));
        metadataSeq.getItems().add(WsdlBuilder.createSchemaElement("sourceSystem", Constants.XSD_STRING, 1, 1));
        metadataSeq.getItems().add(WsdlBuilder.createSchemaElement("active", Constants.XSD_BOOLEAN, 1, 1));
        metadataSeq.getItems().add(WsdlBuilder.createSchemaElement("sourceTimestamp", Constants.XSD_DATETIME, 1, 1));
        metadataSeq.getItems().add(WsdlBuilder.createSchemaElement("creationTid", Constants.XSD_LONG, 0, 1));
        metadataSeq.getItems().add(WsdlBuilder.createSchemaElement("lastUpdateTid", Constants.XSD_LONG, 0, 1));
        metadataSeq.getItems().add(WsdlBuilder.createSchemaElement("lastSourceUpdateTid", Constants.XSD_LONG, 0, 1));
        metadataSeq.getItems().add(WsdlBuilder.createSchemaElement("deletionTid", Constants.XSD_LONG, 0, 1));
        metadataSeq.getItems().add(WsdlBuilder.createSchemaElement("creationDate", Constants.XSD_DATETIME, 0, 1));
        metadataSeq.getItems().add(WsdlBuilder.createSchemaElement("lastUpdateDate", Constants.XSD_DATETIME, 0, 1));
        metadataSeq.getItems().add(WsdlBuilder.createSchemaElement("lastSourceUpdateDate", Constants.XSD_DATETIME, 0, 1));
        metadataSeq.getItems().add(WsdlBuilder.createSchemaElement("deletionDate", Constants.XSD_DATETIME, 0, 1));

        return metadataType;
    }

    /**
     * Works like the instance variant but for master records: only id and active are required, and
     * there are no origin, source system or lastSource fields.
     */
    private static XmlSchemaType createMasterRecordMetadata(XmlSchema schema) {
        if (schema.getTypeByName(WSDL_MASTER_METADATA_TYPE) != null) {
            return schema.getTypeByName(WSDL_MASTER_METADATA_TYPE);
        }

        XmlSchemaSequence metadataSeq = new XmlSchemaSequence();
        XmlSchemaComplexType metadataType = WsdlBuilder.createSchemaComplexType(schema, WSDL_MASTER_METADATA_TYPE, metadataSeq);
        metadataSeq.getItems().add(WsdlBuilder.createSchemaElement("id", Constants.XSD_LONG, 1, 1));
        metadataSeq.getItems().add(WsdlBuilder.createSchemaElement("active", Constants.XSD_BOOLEAN, 1, 1));
        metadataSeq.getItems().add(WsdlBuilder.createSchemaElement("creationTid", Constants.XSD_LONG, 0, 1));
        metadataSeq.getItems().add(WsdlBuilder.createSchemaElement("lastUpdateTid", Constants.XSD_LONG, 0, 1));
        metadataSeq.getItems().add(WsdlBuilder.createSchemaElement("deletionTid", Constants.XSD_LONG, 0, 1));
        metadataSeq.getItems().add(WsdlBuilder.createSchemaElement("creationDate", Constants.XSD_DATETIME, 0, 1));
        metadataSeq.getItems().add(WsdlBuilder.createSchemaElement("lastUpdateDate", Constants.XSD_DATETIME, 0, 1));
        metadataSeq.getItems().add(WsdlBuilder.createSchemaElement("deletionDate", Constants.XSD_DATETIME, 0, 1));

        return metadataType;
    }

    /**
     * Defines mutually recursive types: traverse has a required relationshipName attribute and an
     * optional filter, filter has a required operator attribute and any number of eq and exists
     * children, and exists holds further traverse elements. This lets filters nest to any depth.
     */
    public static XmlSchemaComplexType addTraverseToSchemaAndReturnFilter(XmlSchema schema, XmlSchemaObjectCollection targetTraverse) {
        XmlSchemaSequence traverseSeq = new XmlSchemaSequence();
        XmlSchemaComplexType traverse = WsdlBuilder.createSchemaComplexType(schema, "traverse", traverseSeq);
        traverse.getAttributes().add(WsdlBuilder.createSchemaAttribute("relationshipName", Constants.XSD_STRING, true));

        XmlSchemaSequence filterSeq = new XmlSchemaSequence();
        XmlSchemaComplexType filter = WsdlBuilder.createSchemaComplexType(schema, "filter", filterSeq);
        filter.getAttributes().add(WsdlBuilder.createSchemaAttribute("operator", Constants.XSD_STRING, true));

        XmlSchemaComplexType eq = WsdlBuilder.createSchemaComplexType(schema, "eq", new XmlSchemaSequence());
        eq.getAttributes().add(WsdlBuilder.createSchemaAttribute("attribute", Constants.XSD_STRING, true));
        eq.getAttributes().add(WsdlBuilder.createSchemaAttribute("value", Constants.XSD_STRING, true));
        filterSeq.getItems().add(WsdlBuilder.createSchemaElement("eq", eq.getQName(), 0, Long.MAX_VALUE));

        XmlSchemaSequence existsSeq = new XmlSchemaSequence();
        XmlSchemaComplexType exists = WsdlBuilder.createSchemaComplexType(schema, "exists", existsSeq);
        existsSeq.getItems().add(WsdlBuilder.createSchemaElement("traverse", traverse.getQName(), 0, Long.MAX_VALUE));
        filterSeq.getItems().add(WsdlBuilder.createSchemaElement("exists", exists.getQName(), 0, Long.MAX_VALUE));

        // The filter element is attached to traverse only after filter exists, because traverse's
        // sequence needs filter's QName while exists needs traverse's QName.
        traverseSeq.getItems().add(WsdlBuilder.createSchemaElement("filter", filter.getQName(), 0, 1));

        // Returns the filter type so that addPreloadedRelationshipsToSchema can reuse it instead
        // of defining filter, traverse, eq and exists a second time in the same schema.
        targetTraverse.add(WsdlBuilder.createSchemaElement("traverse", traverse.getQName(), 0, Long.MAX_VALUE));
        return filter;
    }

    /**
     * With a null filterType it builds the same filter, traverse, eq and exists group itself. It
     * then defines rel, which has a required name attribute and an optional filter, and
     * preloadedRelationships, which holds any number of rel elements. Last, it adds an optional
     * preloadedRelationships element to the target.
     */
    public static void addPreloadedRelationshipsToSchema(XmlSchema schema, XmlSchemaObjectCollection target, XmlSchemaComplexType filterType) {

        if (filterType == null) {
            XmlSchemaSequence filterSeq = new XmlSchemaSequence();
            filterType = WsdlBuilder.createSchemaComplexType(schema, "filter", filterSeq);
            filterType.getAttributes().add(WsdlBuilder.createSchemaAttribute("operator", Constants.XSD_STRING, true));

            XmlSchemaSequence traverseSeq = new XmlSchemaSequence();
            XmlSchemaComplexType traverse = WsdlBuilder.createSchemaComplexType(schema, "traverse", traverseSeq);
            traverse.getAttributes().add(WsdlBuilder.createSchemaAttribute("relationshipName", Constants.XSD_STRING, true));
            // Here the filter type is created first, so traverse can refer to it, and exists
            // refers back to traverse afterwards, giving the same recursive shape.
            traverseSeq.getItems().add(WsdlBuilder.createSchemaElement("filter", filterType.getQName(), 0, 1));

            XmlSchemaComplexType eq = WsdlBuilder.createSchemaComplexType(schema, "eq", new XmlSchemaSequence());
            eq.getAttributes().add(WsdlBuilder.createSchemaAttribute("attribute", Constants.XSD_STRING, true));
            eq.getAttributes().add(WsdlBuilder.createSchemaAttribute("value", Constants.XSD_STRING, true));
            filterSeq.getItems().add(WsdlBuilder.createSchemaElement("eq", eq.getQName(), 0, Long.MAX_VALUE));

            XmlSchemaSequence existsSeq = new XmlSchemaSequence();
            XmlSchemaComplexType exists = WsdlBuilder.createSchemaComplexType(schema, "exists", existsSeq);
            existsSeq.getItems().add(WsdlBuilder.createSchemaElement("traverse", traverse.getQName(), 0, Long.MAX_VALUE));
            filterSeq.getItems().add(WsdlBuilder.createSchemaElement("exists", exists.getQName(), 0, Long.MAX_VALUE));
        }

        XmlSchemaSequence relSeq = new XmlSchemaSequence();
        relSeq.getItems().add(WsdlBuilder.createSchemaElement("filter", filterType.getQName(), 0, 1));

        XmlSchemaComplexType rel = WsdlBuilder.createSchemaComplexType(schema, "rel", relSeq);
        rel.getAttributes().add(WsdlBuilder.createSchemaAttribute("name", Constants.XSD_STRING, true));

        XmlSchemaSequence preRelsSeq = new XmlSchemaSequence();
        XmlSchemaComplexType preloadedRelationships = WsdlBuilder.createSchemaComplexType(schema, "preloadedRelationships", preRelsSeq);
        preRelsSeq.getItems().add(WsdlBuilder.createSchemaElement("rel", rel.getQName(), 0, Long.MAX_VALUE));

        target.add(WsdlBuilder.createSchemaElement("preloadedRelationships", preloadedRelationships.getQName(), 0, 1));
    }

    /**
     * The schema side of appendProcessedRecordsInfo: one required recordList holding any number of
     * record elements. Their attributes are sourceId, origin and recordChange, declared as
     * required, and id, declared as optional.
     */
    public static void addResultListToResponseSchema(XmlSchema schema, XmlSchemaSequence targetSequence) {
        XmlSchemaSequence recordListSeq = new XmlSchemaSequence();
        XmlSchemaComplexType recordListType = WsdlBuilder.createSchemaComplexType(schema, "RecordListType", recordListSeq);

        XmlSchemaComplexType recordType = WsdlBuilder.createSchemaComplexType(schema, "RecordType", new XmlSchemaSequence());
        recordType.getAttributes().add(WsdlBuilder.createSchemaAttribute("sourceId", Constants.XSD_STRING, true));
        recordType.getAttributes().add(WsdlBuilder.createSchemaAttribute("origin", Constants.XSD_STRING, true));
        recordType.getAttributes().add(WsdlBuilder.createSchemaAttribute("recordChange", Constants.XSD_STRING, true));
        recordType.getAttributes().add(WsdlBuilder.createSchemaAttribute("id", Constants.XSD_LONG, false));
        recordListSeq.getItems().add(WsdlBuilder.createSchemaElement("record", recordType.getQName(), 0, Long.MAX_VALUE));

        targetSequence.getItems().add(WsdlBuilder.createSchemaElement("recordList", recordListType.getQName(), 1, 1));
    }


    /**
     * Writes one record element per processed record, in the iteration order of the collection.
     * The id attribute is set only when present and recordChange is always set. The origin and
     * sourceId attributes come from the record info's "origin" and "source_id" attributes when
     * those exist.
     */
    public static void appendProcessedRecordsInfo(Element response, Collection<IProcessedRecordInfo> recInfoList) {
        Element elList = XmlDomUtil.appendNewElement(response, "recordList");
        for (IProcessedRecordInfo recInfo : recInfoList) {
            Element recEl = XmlDomUtil.appendNewElement(elList, "record");
            if (recInfo.getId() != null) {
                XmlDomUtil.setAttribute(recEl, "id", Long.toString(recInfo.getId()));
            }
            XmlDomUtil.setAttribute(recEl, "recordChange", recInfo.getRecordChange());
            recInfo.getAttribute("origin").ifPresent(origin -> XmlDomUtil.setAttribute(recEl, "origin", origin));
            recInfo.getAttribute("source_id").ifPresent(sourceId -> XmlDomUtil.setAttribute(recEl, "sourceId", sourceId));
        }
    }

    /**
     * Returns schema type for the given column type.
     *
     * @param colType the column type
     * @return suggested schema type
     */
    public static QName getSchemaType(EntityColumnType colType) {
        // Maps each column type to an XSD type: LONG_INT shares xsd:long with LONG, FLOAT maps to
        // xsd:decimal, and DAY and DATETIME both map to xsd:dateTime. A type not listed here
        // throws, so any new EntityColumnType needs a case before schemas can be built for
        // entities that use it.
        switch (colType) {
            case STRING:
                return Constants.XSD_STRING;
            case INTEGER:
                return Constants.XSD_INT;
            case BOOLEAN:
                return Constants.XSD_BOOLEAN;
            case LONG:
                return Constants.XSD_LONG;
            //Support longint as long
            case LONG_INT:
                return Constants.XSD_LONG;
            case FLOAT:
                return Constants.XSD_DECIMAL;
            case DATETIME:
                return Constants.XSD_DATETIME;
            case DAY:
                return Constants.XSD_DATETIME;
            default:
                throw new IllegalArgumentException("Unknown EntityColumnType " + colType);
        }
    }

    /**
     * Parse the given value string as any of the supported date formats.
     *
     * @param value the date value from SOAP request
     * @return the parsed value
     */
    public static Date parseSoapOrUsDate(String value) {
        // Tries the SOAP date format first. A null result or any exception falls through to the US
        // format, and that parser's outcome is returned unchanged.
        try {
            Date d = DateUtil.parseSoapDate(value);
            if (d != null) { //may be null
                return d;
            }
        } catch (Exception ex) {
            //ignore
        }
        return DateUtil.parseUsDate(value);
    }

}
