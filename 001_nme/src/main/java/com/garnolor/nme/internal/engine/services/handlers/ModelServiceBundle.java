/*
 * Describes the engine's data model to callers as an XML document, through the single service that
 * createServices returns. GetModelImpl.execute walks the instance layer (entities with their
 * columns and relationships, then source systems) and then the master layer (master views, each
 * with its entities), appending one element per item to the response. createResponseSchema
 * declares the same tree as XML Schema types, so the two methods must change together: the element
 * names, nesting and order written by execute have to match the sequences built there. The model
 * is queried on each execute call, not when the service is created.
 */
package com.garnolor.nme.internal.engine.services.handlers;

import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.exec.INmeExecutor;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.INmeColumnBase;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeInstanceModel;
import com.garnolor.nme.core.model.INmeInstanceRelationship;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeMasterModel;
import com.garnolor.nme.core.model.INmeMasterRelationship;
import com.garnolor.nme.core.model.INmeMasterView;
import com.garnolor.nme.core.model.INmeModels;
import com.garnolor.nme.core.model.INmeSourceSystem;
import com.garnolor.nme.core.model.MasterEntityType;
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
import org.apache.ws.commons.schema.XmlSchemaSequence;
import org.apache.ws.commons.schema.constants.Constants;
import org.w3c.dom.Element;

/**
 * Service bundle for model-related services.
 *
 */
public class ModelServiceBundle implements INmeServiceCreator {

    /**
     * Values written to the type attribute of master entities: VIRTUAL maps to the first, and
     * every other master type falls through to the second.
     */
    private static final String VIRTUAL_INSTANCE = "VirtualInstance";
    private static final String PERSISTENT_MASTER = "PersistentMaster";

    /**
     * Only models is used; the executor, security, access handler and context are ignored, and the
     * returned list always holds exactly one service built on the data model.
     */
    @Override
    public Collection<INmeService> createServices(INmeModels models, INmeExecutor executor, INmeSecurity security,
            INmeAccessControlHandlerConfig.INmeAccessControlHandler accessHandler, INmeConfigContext ctx) {
        Collection<INmeService> ret = new ArrayList<>();
        ret.add(new GetModelImpl(models.getDataModel()));
        return ret;
    }

    /**
     * Inner (non-static) class, so each instance belongs to an enclosing bundle, as when
     * createServices creates it; it reports isDataService false and never reads its request
     * element.
     */
    public class GetModelImpl implements INmeService {
        private final INmeDataModel model;

        public GetModelImpl(INmeDataModel model) {
            this.model = model;
        }

        @Override
        public String getName() {
            return "getModel";
        }

        @Override
        public String getGroup() {
            return "Special services";
        }

        @Override
        public boolean isDataService() {
            return false;
        }

        @Override
        public void execute(Element input, Element response, INmeServiceRequestInfo requestInfo) {
            // Instance layer output is an instanceLayer element holding entities first and
            // sourceSystems second, the order the schema's instance-layer sequence expects.
            INmeInstanceModel instanceLayer = model.getInstanceLayer();
            Element instanceLayerEl = XmlDomUtil.appendNewElement(response, "instanceLayer");
            Element entitiesEl = XmlDomUtil.appendNewElement(instanceLayerEl, "entities");
            for (INmeInstanceEntity type : instanceLayer.getEntities()) {
                Element entityEl = XmlDomUtil.appendNewElement(entitiesEl, "entity");
                XmlDomUtil.setAttribute(entityEl, "name", type.getName());

                // Columns are written before relationships, matching the entityType sequence in
                // createResponseSchema; swapping the two calls would make the output break the
                // declared order.
                addColumnInfo(entityEl, type);

                // The relationships element is written even when an entity has none, which fits
                // its 1-to-1 bounds in the schema; the same holds for the columns, entities and
                // sourceSystems wrappers.
                Element relationshipsEl = XmlDomUtil.appendNewElement(entityEl, "relationships");
                for (INmeInstanceRelationship rel : type.getRelationships()) {
                    Element relationshipEl = XmlDomUtil.appendNewElement(relationshipsEl, "relationship");
                    XmlDomUtil.setAttribute(relationshipEl, "name", rel.getName());
                    // Parent and child are written by entity name, not nested, so a reader
                    // resolves them against the entity names listed in the same layer.
                    XmlDomUtil.setAttribute(relationshipEl, "parentEntity", rel.getParent().getName());
                    XmlDomUtil.setAttribute(relationshipEl, "childEntity", rel.getChild().getName());
                    XmlDomUtil.setAttribute(relationshipEl, "parentKeyColumn", rel.getParentKeyColumn());
                    XmlDomUtil.setAttribute(relationshipEl, "childKeyColumn", rel.getChildKeyColumn());
                }
            }
            Element systemsEl = XmlDomUtil.appendNewElement(instanceLayerEl, "sourceSystems");
            for (INmeSourceSystem system : instanceLayer.getSourceSystems()) {
                Element systemEl = XmlDomUtil.appendNewElement(systemsEl, "system");
                XmlDomUtil.setAttribute(systemEl, "name", system.getName());
            }

            // Master layer output has no wrapper around the views: each master view becomes a
            // masterView element directly under masterLayer, with its own entities list.
            INmeMasterModel masterLayer = model.getMasterModel();
            Element masterLayerEl = XmlDomUtil.appendNewElement(response, "masterLayer");
            for (INmeMasterView mv : masterLayer.getMasterViews()) {
                Element mvEl = XmlDomUtil.appendNewElement(masterLayerEl, "masterView");
                XmlDomUtil.setAttribute(mvEl, "name", mv.getName());
                // entitiesEl is reused for the per-view list; from here on it no longer refers to
                // the instance layer's entities element.
                entitiesEl = XmlDomUtil.appendNewElement(mvEl, "entities");
                for (INmeMasterEntity type : mv.getEntities()) {
                    Element entityEl = XmlDomUtil.appendNewElement(entitiesEl, "entity");
                    XmlDomUtil.setAttribute(entityEl, "name", type.getName());
                    // For example, a view V holding a VIRTUAL entity E yields masterView name="V"
                    // containing entity name="E" type="VirtualInstance"; an entity of any other
                    // master type gets PersistentMaster. Instance entities get no type attribute,
                    // and the schema registers type with false, unlike name.
                    if (type.getMasterType() == MasterEntityType.VIRTUAL) {
                        XmlDomUtil.setAttribute(entityEl, "type", VIRTUAL_INSTANCE);
                    } else {
                        XmlDomUtil.setAttribute(entityEl, "type", PERSISTENT_MASTER);
                    }

                    // Master entities go through the same addColumnInfo and element layout as
                    // instance entities, so both layers fit one entityType.
                    addColumnInfo(entityEl, type);

                    Element relationshipsEl = XmlDomUtil.appendNewElement(entityEl, "relationships");
                    for (INmeMasterRelationship rel : type.getRelationships()) {
                        Element relationshipEl = XmlDomUtil.appendNewElement(relationshipsEl, "relationship");
                        XmlDomUtil.setAttribute(relationshipEl, "name", rel.getName());
                        XmlDomUtil.setAttribute(relationshipEl, "parentEntity", rel.getParent().getName());
                        XmlDomUtil.setAttribute(relationshipEl, "childEntity", rel.getChild().getName());
                        XmlDomUtil.setAttribute(relationshipEl, "parentKeyColumn", rel.getParentKeyColumn());
                        XmlDomUtil.setAttribute(relationshipEl, "childKeyColumn", rel.getChildKeyColumn());
                    }
                }
            }
        }

        /**
         * Writes a columns element with one column child per entity column, in getColumns order,
         * recording name and type; it takes the shared entity base type so instance and master
         * entities use the same code.
         */
        private void addColumnInfo(Element entityEl, INmeEntityBase type) {
            Element columnsEl = XmlDomUtil.appendNewElement(entityEl, "columns");
            for (INmeColumnBase column : type.getColumns()) {
                Element columnEl = XmlDomUtil.appendNewElement(columnsEl, "column");
                XmlDomUtil.setAttribute(columnEl, "name", column.getName());
                XmlDomUtil.setAttribute(columnEl, "type", column.getType());
                // size is emitted only for STRING columns; any other column has no size attribute
                // at all, matching size being the only column attribute the schema registers with
                // false.
                if (EntityColumnType.STRING == column.getType()) {
                    XmlDomUtil.setAttribute(columnEl, "size", column.getSize());
                }
            }
        }

        /**
         * execute never reads its input element, so the request type is left untouched.
         */
        @Override
        public void createRequestSchema(XmlSchema schema, XmlSchemaComplexType schemaType) {
            // do nothing
        }

        /**
         * Builds the response type top-down: each list element gets its own complex type whose
         * sequence is filled afterwards, so a type can be referenced by QName before its children
         * are added.
         */
        @Override
        public void createResponseSchema(XmlSchema schema, XmlSchemaComplexType schemaType) {
            XmlSchemaSequence sequence = new XmlSchemaSequence();
            schemaType.setParticle(sequence);

            // The root sequence holds instanceLayer then masterLayer, each with bounds 1 to 1,
            // mirroring the two elements execute appends to the response.
            XmlSchemaSequence sequenceInstanceLayer = new XmlSchemaSequence();
            XmlSchemaComplexType instanceLayerType = WsdlBuilder.createSchemaComplexType(schema, "instanceLayerType",
                    sequenceInstanceLayer);
            sequence.getItems().add(
                    WsdlBuilder.createSchemaElement("instanceLayer", instanceLayerType.getQName(), 1, 1));

            // entitiesType is kept in a local because it is referenced twice: under instanceLayer
            // here and under masterViewType at the end of this method.
            XmlSchemaSequence sequenceEntities = new XmlSchemaSequence();
            XmlSchemaComplexType entitiesType = WsdlBuilder.createSchemaComplexType(schema, "entitiesType",
                    sequenceEntities);
            sequenceInstanceLayer.getItems().add(
                    WsdlBuilder.createSchemaElement("entities", entitiesType.getQName(), 1, 1));

            // system
            XmlSchemaSequence sequenceSystems = new XmlSchemaSequence();
            XmlSchemaComplexType systemsType = WsdlBuilder.createSchemaComplexType(schema, "systemsType",
                    sequenceSystems);
            sequenceInstanceLayer.getItems().add(
                    WsdlBuilder.createSchemaElement("sourceSystems", systemsType.getQName(), 1, 1));

            XmlSchemaComplexType systemType = WsdlBuilder.createSchemaComplexType(schema, "systemType",
                    new XmlSchemaSequence());
            // system repeats with bounds 0 to Long.MAX_VALUE, covering an instance layer with no
            // source systems as well as many.
            sequenceSystems.getItems().add(
                    WsdlBuilder.createSchemaElement("system", systemType.getQName(), 0, Long.MAX_VALUE));
            systemType.getAttributes().add(WsdlBuilder.createSchemaAttribute("name", Constants.XSD_STRING, true));

            // entity
            XmlSchemaSequence sequenceEntity = new XmlSchemaSequence();
            // entityType serves instance and master entities alike; name is registered with true
            // and type with false, since execute writes type only on master entities.
            XmlSchemaComplexType entityType = WsdlBuilder.createSchemaComplexType(schema, "entityType", sequenceEntity);
            sequenceEntities.getItems().add(
                    WsdlBuilder.createSchemaElement("entity", entityType.getQName(), 0, Long.MAX_VALUE));
            entityType.getAttributes().add(WsdlBuilder.createSchemaAttribute("name", Constants.XSD_STRING, true));
            entityType.getAttributes().add(WsdlBuilder.createSchemaAttribute("type", Constants.XSD_STRING, false));

            // columns
            XmlSchemaSequence sequenceColumns = new XmlSchemaSequence();
            XmlSchemaComplexType columnsType = WsdlBuilder.createSchemaComplexType(schema, "columnsType",
                    sequenceColumns);
            sequenceEntity.getItems().add(
                    WsdlBuilder.createSchemaElement("columns", columnsType.getQName(), 1, 1));

            XmlSchemaComplexType columnType = WsdlBuilder.createSchemaComplexType(schema, "columnType",
                    new XmlSchemaSequence());
            sequenceColumns.getItems().add(
                    WsdlBuilder.createSchemaElement("column", columnType.getQName(), 0, Long.MAX_VALUE));
            columnType.getAttributes().add(WsdlBuilder.createSchemaAttribute("name", Constants.XSD_STRING, true));
            columnType.getAttributes().add(WsdlBuilder.createSchemaAttribute("type", Constants.XSD_STRING, true));
            columnType.getAttributes().add(WsdlBuilder.createSchemaAttribute("size", Constants.XSD_LONG, false));

            // relationships
            XmlSchemaSequence sequenceRelationships = new XmlSchemaSequence();
            XmlSchemaComplexType relationshipsType = WsdlBuilder.createSchemaComplexType(schema, "relationshipsType",
                    sequenceRelationships);
            sequenceEntity.getItems().add(
                    WsdlBuilder.createSchemaElement("relationships", relationshipsType.getQName(), 1, 1));

            XmlSchemaComplexType relationshipType = WsdlBuilder.createSchemaComplexType(schema, "relationshipType",
                    new XmlSchemaSequence());
            // relationshipType lists five attributes, all registered with true, one for each
            // attribute execute writes on every relationship.
            sequenceRelationships.getItems().add(
                    WsdlBuilder.createSchemaElement("relationship", relationshipType.getQName(), 0, Long.MAX_VALUE));
            relationshipType.getAttributes().add(WsdlBuilder.createSchemaAttribute("name", Constants.XSD_STRING, true));
            relationshipType.getAttributes().add(
                    WsdlBuilder.createSchemaAttribute("parentEntity", Constants.XSD_STRING, true));
            relationshipType.getAttributes().add(
                    WsdlBuilder.createSchemaAttribute("childEntity", Constants.XSD_STRING, true));
            relationshipType.getAttributes().add(
                    WsdlBuilder.createSchemaAttribute("parentKeyColumn", Constants.XSD_STRING, true));
            relationshipType.getAttributes().add(
                    WsdlBuilder.createSchemaAttribute("childKeyColumn", Constants.XSD_STRING, true));

            XmlSchemaSequence sequenceMasterLayer = new XmlSchemaSequence();
            XmlSchemaComplexType masterLayerType = WsdlBuilder.createSchemaComplexType(schema, "masterLayerType",
                    sequenceMasterLayer);
            sequence.getItems().add(
                    WsdlBuilder.createSchemaElement("masterLayer", masterLayerType.getQName(), 1, 1));

            XmlSchemaSequence sequenceMasterView = new XmlSchemaSequence();
            XmlSchemaComplexType masterViewType = WsdlBuilder.createSchemaComplexType(schema, "masterViewType",
                    sequenceMasterView);
            sequenceMasterLayer.getItems().add(
                    WsdlBuilder.createSchemaElement("masterView", masterViewType.getQName(), 0, Long.MAX_VALUE));
            masterViewType.getAttributes().add(WsdlBuilder.createSchemaAttribute("name", Constants.XSD_STRING, true));

            // Reuses entitiesType instead of declaring a new type, so master entities are
            // described by the same entityType, columns and relationships as instance entities.
            sequenceMasterView.getItems().add(WsdlBuilder.createSchemaElement("entities", entitiesType.getQName(), 1, 1));
        }
    }

}
