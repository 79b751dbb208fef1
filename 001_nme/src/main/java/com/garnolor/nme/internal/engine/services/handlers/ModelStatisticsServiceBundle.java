/*
 * Publishes record counts from the data model's statistics as two non-data services, one for
 * instance entities and one for master entities. Each execute fetches the statistics from the
 * model on every call, turns each map entry into an entity element under a single entities
 * element, and the matching createResponseSchema declares that tree as XML Schema types. Instance
 * statistics nest per-source-system counts inside each entity; master statistics are flat, one
 * element per master entity carrying its view name. Neither service reads its request, and element
 * order follows the iteration order of the returned maps.
 */
package com.garnolor.nme.internal.engine.services.handlers;

import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.exec.INmeExecutor;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeModels;
import com.garnolor.nme.core.model.INmeSourceSystem;
import com.garnolor.nme.core.model.statistics.INmeModelStatistics;
import com.garnolor.nme.core.model.statistics.INmeModelStatisticsDetail;
import com.garnolor.nme.core.security.INmeSecurity;
import com.garnolor.nme.core.security.INmeServiceRequestInfo;
import com.garnolor.nme.core.services.INmeAccessControlHandlerConfig;
import com.garnolor.nme.core.services.INmeService;
import com.garnolor.nme.core.services.INmeServiceCreator;
import com.garnolor.nme.internal.engine.services.WsdlBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaSequence;
import org.apache.ws.commons.schema.constants.Constants;
import org.w3c.dom.Element;

/**
 * Service bundle for model statistics services.
 *
 *
 */
public class ModelStatisticsServiceBundle implements INmeServiceCreator {


    /**
     * Only models is used; both services share the same data model and come back as a two-element
     * list, instance statistics first.
     */
    @Override
    public Collection<INmeService> createServices(INmeModels models, INmeExecutor executor, INmeSecurity security,
            INmeAccessControlHandlerConfig.INmeAccessControlHandler accessHandler, INmeConfigContext ctx) {
        Collection<INmeService> ret = new ArrayList<>();
        ret.add(new GetInstanceStatisticsImpl(models.getDataModel()));
        ret.add(new GetMasterStatisticsImpl(models.getDataModel()));
        return ret;
    }

    public class GetInstanceStatisticsImpl implements INmeService {
        /**
         * Model from which statistics are pulled on each execute; this class keeps no copy of them
         * between calls.
         */
        private final INmeDataModel model;

        public GetInstanceStatisticsImpl(INmeDataModel model) {
            this.model = model;
        }

        @Override
        public String getName() {
            return "getInstanceStatistics";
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
        public void execute(Element input, Element response, INmeServiceRequestInfo requestInfo) throws NmeException {
            // Statistics are requested on every call, so the response reflects what the model
            // returns at that moment; an empty map still yields an empty entities element.
            INmeModelStatistics statistics = model.getModelStatistics();
            Map<INmeInstanceEntity, INmeModelStatistics.INmeModelStatisticsInstanceEntity> stats = statistics.getInstanceStatistics();
            Element entitiesEl = XmlDomUtil.appendNewElement(response, "entities");
            for (Map.Entry<INmeInstanceEntity, INmeModelStatistics.INmeModelStatisticsInstanceEntity> entry : stats.entrySet()) {

                // The systems element is appended before the entity's attributes are set;
                // attribute order has no meaning in XML, and systems is the only child element, as
                // the schema's entity sequence declares.
                Element entityEl = XmlDomUtil.appendNewElement(entitiesEl, "entity");
                Element systemsEl = XmlDomUtil.appendNewElement(entityEl, "systems");
                INmeModelStatistics.INmeModelStatisticsInstanceEntity st = entry.getValue();
                // One system element per source system present in this entity's details map,
                // carrying its active and inactive counts; a system missing from the map produces
                // no element rather than a zero row.
                for (Map.Entry<INmeSourceSystem, INmeModelStatisticsDetail> detail : st.getDetails().entrySet()) {
                    Element systemEl = XmlDomUtil.appendNewElement(systemsEl, "system");
                    XmlDomUtil.setAttribute(systemEl, "name", detail.getKey().getName());
                    XmlDomUtil.setAttribute(systemEl, "active",detail.getValue().getActive());
                    XmlDomUtil.setAttribute(systemEl, "inactive",detail.getValue().getInactive());
                }
                XmlDomUtil.setAttribute(entityEl, "name", entry.getKey().getName());
                // Entity totals are read from getActiveTotal and getInactiveTotal rather than
                // summed here from the system rows written above.
                XmlDomUtil.setAttribute(entityEl, "active", st.getActiveTotal());
                XmlDomUtil.setAttribute(entityEl, "inactive", st.getInactiveTotal());
            }
        }

        /**
         * execute ignores its input, so the request type is left untouched.
         */
        @Override
        public void createRequestSchema(XmlSchema schema, XmlSchemaComplexType schemaType) {
            // do nothing
        }

        /**
         * Response tree: entities once, entity repeated zero or more times, and inside each entity
         * one systems element with repeated system children.
         */
        @Override
        public void createResponseSchema(XmlSchema schema, XmlSchemaComplexType schemaType) {
            XmlSchemaSequence sequence = new XmlSchemaSequence();
            schemaType.setParticle(sequence);

            XmlSchemaSequence sequenceEntities = new XmlSchemaSequence();
            XmlSchemaComplexType entitiesType = WsdlBuilder.createSchemaComplexType(schema, "entitiesType",
                    sequenceEntities);
            sequence.getItems().add(
                    WsdlBuilder.createSchemaElement("entities", entitiesType.getQName(), 1, 1));

            // entity
            XmlSchemaSequence sequenceEntity = new XmlSchemaSequence();
            XmlSchemaComplexType entityType = WsdlBuilder.createSchemaComplexType(schema, "entityType", sequenceEntity);
            sequenceEntities.getItems().add(
                    WsdlBuilder.createSchemaElement("entity", entityType.getQName(), 0, Long.MAX_VALUE));
            entityType.getAttributes().add(WsdlBuilder.createSchemaAttribute("name", Constants.XSD_STRING, true));
            // active and inactive are typed as XSD long and registered with true on both entity
            // and system, matching execute, which always writes both counts.
            entityType.getAttributes().add(WsdlBuilder.createSchemaAttribute("active", Constants.XSD_LONG, true));
            entityType.getAttributes().add(WsdlBuilder.createSchemaAttribute("inactive", Constants.XSD_LONG, true));

            // systems
            XmlSchemaSequence sequenceSystems = new XmlSchemaSequence();
            XmlSchemaComplexType systemsType = WsdlBuilder.createSchemaComplexType(schema, "systemsType",
                    sequenceSystems);
            sequenceEntity.getItems().add(
                    WsdlBuilder.createSchemaElement("systems", systemsType.getQName(), 1, 1));

            XmlSchemaComplexType systemType = WsdlBuilder.createSchemaComplexType(schema, "systemType",
                    new XmlSchemaSequence());
            sequenceSystems.getItems().add(
                    WsdlBuilder.createSchemaElement("system", systemType.getQName(), 0, Long.MAX_VALUE));
            systemType.getAttributes().add(WsdlBuilder.createSchemaAttribute("name", Constants.XSD_STRING, true));
            systemType.getAttributes().add(WsdlBuilder.createSchemaAttribute("active", Constants.XSD_LONG, true));
            systemType.getAttributes().add(WsdlBuilder.createSchemaAttribute("inactive", Constants.XSD_LONG, true));
        }
    }

    /**
     * Flat counterpart for master entities: there is no per-system breakdown, and each entity also
     * names its master view.
     */
    public class GetMasterStatisticsImpl implements INmeService {
        private final INmeDataModel model;

        public GetMasterStatisticsImpl(INmeDataModel model) {
            this.model = model;
        }

        @Override
        public String getName() {
            return "getMasterStatistics";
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
        public void execute(Element input, Element response, INmeServiceRequestInfo requestInfo) throws NmeException {
            INmeModelStatistics statistics = model.getModelStatistics();
            // Map keyed by master entity; each value supplies only the active and inactive counts
            // for that entity.
            Map<INmeMasterEntity, INmeModelStatisticsDetail> stats = statistics.getMasterStatistics();
            Element entitiesEl = XmlDomUtil.appendNewElement(response, "entities");
            for (Map.Entry<INmeMasterEntity, INmeModelStatisticsDetail> entry : stats.entrySet()) {

                Element entityEl = XmlDomUtil.appendNewElement(entitiesEl, "entity");
                // The owning view's name comes from getView, so entity E in master view V becomes
                // entity view="V" name="E" followed by its two counts.
                XmlDomUtil.setAttribute(entityEl, "view", entry.getKey().getView().getName());
                XmlDomUtil.setAttribute(entityEl, "name", entry.getKey().getName());
                XmlDomUtil.setAttribute(entityEl, "active", entry.getValue().getActive());
                XmlDomUtil.setAttribute(entityEl, "inactive", entry.getValue().getInactive());
            }
        }

        @Override
        public void createRequestSchema(XmlSchema schema, XmlSchemaComplexType schemaType) {
            // do nothing
        }

        /**
         * Same entities/entity shape as the instance statistics response but with no systems
         * child; entity carries four attributes, all registered with true.
         */
        @Override
        public void createResponseSchema(XmlSchema schema, XmlSchemaComplexType schemaType) {
            XmlSchemaSequence sequence = new XmlSchemaSequence();
            schemaType.setParticle(sequence);

            XmlSchemaSequence sequenceEntities = new XmlSchemaSequence();
            XmlSchemaComplexType entitiesType = WsdlBuilder.createSchemaComplexType(schema, "entitiesType",
                    sequenceEntities);
            sequence.getItems().add(
                    WsdlBuilder.createSchemaElement("entities", entitiesType.getQName(), 1, 1));

            // entity
            XmlSchemaSequence sequenceEntity = new XmlSchemaSequence();
            XmlSchemaComplexType entityType = WsdlBuilder.createSchemaComplexType(schema, "entityType", sequenceEntity);
            sequenceEntities.getItems().add(
                    WsdlBuilder.createSchemaElement("entity", entityType.getQName(), 0, Long.MAX_VALUE));
            // view is declared first among the attributes, the same order in which execute writes
            // view before name.
            entityType.getAttributes().add(WsdlBuilder.createSchemaAttribute("view", Constants.XSD_STRING, true));
            entityType.getAttributes().add(WsdlBuilder.createSchemaAttribute("name", Constants.XSD_STRING, true));
            entityType.getAttributes().add(WsdlBuilder.createSchemaAttribute("active", Constants.XSD_LONG, true));
            entityType.getAttributes().add(WsdlBuilder.createSchemaAttribute("inactive", Constants.XSD_LONG, true));

        }
    }
}
