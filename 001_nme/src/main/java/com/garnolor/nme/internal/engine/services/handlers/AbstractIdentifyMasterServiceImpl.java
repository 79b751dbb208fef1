/*
 * Base for identify services that take a "record" element as input and describe that record in the
 * service's XML schema. An instance holds the resolved master entity, the service name, an access
 * handler and the data model. getRecordElement pulls the single "record" child from the request.
 * createRecordSchemaType and addRelationships call each other to build a named complex type for an
 * entity and for every entity reachable through its relationships. The knownTypes map shared
 * across that recursion makes sure each entity's record type is built once.
 */
package com.garnolor.nme.internal.engine.services.handlers;

import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeClientErrorException;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeColumnBase;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.INmeInstanceColumn;
import com.garnolor.nme.core.model.INmeMasterColumn;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeRelationshipBase;
import com.garnolor.nme.core.model.InstanceColumnOrigin;
import com.garnolor.nme.core.model.MasterColumnOrigin;
import com.garnolor.nme.core.params.NmeRuntimeParameters;
import com.garnolor.nme.core.services.INmeAccessControlHandlerConfig;
import com.garnolor.nme.core.services.INmeService;
import com.garnolor.nme.internal.engine.services.WsdlBuilder;

import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaSequence;
import org.w3c.dom.Element;

public abstract class AbstractIdentifyMasterServiceImpl implements INmeService {
    /**
     * Read from the runtime parameter when each instance is created, not when it is used.
     */
    protected final int maxProposalCount = NmeRuntimeParameters.SERVICES_RANGE_MAX_COUNT.getValue();
    protected final String name;
    protected final INmeMasterEntity type;
    protected final INmeAccessControlHandlerConfig.INmeAccessControlHandler accessHandler;
    protected final INmeDataModel model;

    public AbstractIdentifyMasterServiceImpl(INmeMasterEntity type, String name, INmeAccessControlHandlerConfig.INmeAccessControlHandler accessHandler, INmeDataModel model, INmeConfigContext ctx) throws NmeConfigException {
        this.type = type;

        this.accessHandler = accessHandler;
        this.model = model;
        // A null name is rejected with a configuration error, but the other fields are assigned
        // before this check.
        if (name == null) {
            throw new NmeConfigException(ctx, "All IdentifyMixedMasterServiceImpl must have name.");
        }
        this.name = name;
    }

    /**
     * If the input has no "record" child, the request fails as a client error that names the
     * missing argument "record".
     */
    protected Element getRecordElement(Element input) throws NmeException {
        Element recEl = XmlDomUtil.getSingleChild(input, "record", false);
        if (recEl == null) {
            throw new NmeClientErrorException("Missing argument {0}.", "record");
        }
        return recEl;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getGroup() {
        return "Complex read services";
    }

    @Override
    public boolean isDataService() {
        return true;
    }


    /**
     * A column counts as input when it is an instance column of origin SOURCE or a master column
     * of origin MASTER. Any other column type throws an unchecked exception, so new column kinds
     * must be added here.
     */
    private boolean isInputColumn(INmeColumnBase columnBase) {
        if (columnBase instanceof INmeInstanceColumn) {
            INmeInstanceColumn instanceColumn = (INmeInstanceColumn) columnBase;
            return instanceColumn.getOrigin() == InstanceColumnOrigin.SOURCE;
        } else if (columnBase instanceof INmeMasterColumn) {
            INmeMasterColumn masterColumn = (INmeMasterColumn) columnBase;
            return masterColumn.getOrigin() == MasterColumnOrigin.MASTER;
        } else {
            throw new RuntimeException();
        }
    }

    /**
     * Creates "<Entity>RecordType", a sequence that holds a required "attributes" element and, if
     * addRelationships is true, an optional "relationships" element.
     */
    protected XmlSchemaComplexType createRecordSchemaType(XmlSchema schema, INmeEntityBase typeBase, Map<INmeEntityBase, XmlSchemaComplexType> knownTypes,
            boolean addRelationships) {
        // the input must contain "record", which contains "attributes" and optionally "relationships"
        XmlSchemaSequence recordSeq = new XmlSchemaSequence();
        XmlSchemaComplexType recordType = WsdlBuilder.createSchemaComplexType(schema, typeBase.getName() + "RecordType", recordSeq);
        // The type is registered before relationships are walked. A cycle such as A -> B -> A then
        // finds A already known and reuses it instead of recursing without end.
        knownTypes.put(typeBase, recordType);

        // "attributes" contains all non-relationship attributes
        XmlSchemaSequence attributesSeq = new XmlSchemaSequence();
        XmlSchemaComplexType attributesType = WsdlBuilder.createSchemaComplexType(schema, typeBase.getName() + "AttributesType", attributesSeq);

        // add all input columns as elements
        for (INmeColumnBase column : typeBase.getColumns()) {
            if (isInputColumn(column)) {
                QName columnType = ServiceUtil.getSchemaType(column.getType());
                // Each attribute element has minOccurs 0 and maxOccurs 1, so a record may leave
                // out any input column.
                XmlSchemaElement columnElem = WsdlBuilder.createSchemaElement(column.getName(), columnType, 0, 1);
                attributesSeq.getItems().add(columnElem);
            }
        }

        // "attributes" is required exactly once, even when the entity has no input columns and its
        // sequence is empty.
        recordSeq.getItems().add(WsdlBuilder.createSchemaElement("attributes", attributesType.getQName(), 1, 1));

        if (addRelationships) {
            addRelationships(schema, typeBase, knownTypes, recordSeq);
        }

        return recordType;
    }

    private void addRelationships(XmlSchema schema, INmeEntityBase instanceType, Map<INmeEntityBase, XmlSchemaComplexType> knownInstanceTypes,
            XmlSchemaSequence recordSeq) {
        XmlSchemaSequence relationshipsSeq = new XmlSchemaSequence();
        for (INmeRelationshipBase instRel : instanceType.getRelationships()) {

            // the entity on the other side of the relationship
            INmeEntityBase child;
            // The related entity is the end opposite the current one. A backward relationship
            // points to its child, and a forward one points to its parent.
            if (instRel.isBackward()) {
                child = instRel.getChild();
            } else {
                child = instRel.getParent();
            }
            if (!knownInstanceTypes.containsKey(child)) {
                // Recursion always passes true, so the related entity's record type describes its
                // own relationships too, across the whole reachable graph.
                createRecordSchemaType(schema, child, knownInstanceTypes, true);
            }
            XmlSchemaComplexType relRecordType = knownInstanceTypes.get(child);

            // build RelationshipType: contains only record

            XmlSchemaSequence relSeq = new XmlSchemaSequence();
            // Each relationship element wraps exactly one "record" of the related entity's type
            // and may repeat without limit (0 to Long.MAX_VALUE).
            XmlSchemaComplexType relType = WsdlBuilder.createSchemaComplexType(schema, child.getName() + "RelationType", relSeq);

            // Add relationship to the relationship sequence as unbounded relationship (low 0, high long max)
            relationshipsSeq.getItems().add(WsdlBuilder.createSchemaElement(instRel.getName(), relType.getQName(), 0, Long.MAX_VALUE));

            // the relationship element contains the full record of the related entity
            relSeq.getItems().add(
                    WsdlBuilder.createSchemaElement("record", relRecordType.getQName(), 1, 1));
        }
        // "relationships" is added only if at least one relationship exists, and then as an
        // optional element (0..1). Entities without relationships get no
        // "<Entity>RelationshipsType".
        if (relationshipsSeq.getItems().getCount() > 0) {
            // relationship entries found -> add it to the record sequence

            XmlSchemaComplexType relationshipsType = WsdlBuilder.createSchemaComplexType(schema, instanceType.getName() + "RelationshipsType", relationshipsSeq);

            recordSeq.getItems().add(
                    WsdlBuilder.createSchemaElement("relationships", relationshipsType.getQName(), 0, 1));
        }
    }
}
