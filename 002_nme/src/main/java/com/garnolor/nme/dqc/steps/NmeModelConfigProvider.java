/*
 * Parses a model configuration XML file once, in the constructor, into descriptions of instance
 * entities and master views that are afterwards only read through the lookup methods. loadFromFile
 * reads instance entities first and master layers second, because a master entity's consolidation
 * is resolved against instance entities already stored. Each entity's column list is built in a
 * fixed order: predefined columns, then matching columns, then declared columns. ModelEntity keeps
 * the first column of each name, so earlier sources override later ones. Elements are located with
 * precompiled XPath expressions and attributes are read through getItemValue.
 */
package com.garnolor.nme.dqc.steps;

import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.dqc.commons.util.xml.xpath.IXPathExpression;
import com.garnolor.dqc.commons.util.xml.xpath.XPath;
import com.garnolor.dqc.commons.util.xml.xpath.XPathSyntaxException;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.NmeColumn;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Model config parser based on XPATH. Reads instance entities and master views
 * (persistent master entities only) from the model config file.
 */
public class NmeModelConfigProvider {

    /**
     * Compiled once at class initialisation; the absolute paths start at the document root, while
     * the relative ones below are evaluated against an entity, layer or matching node, so each
     * must be applied to the right kind of node.
     */
    private static final IXPathExpression xpInstanceEntity = compileXPath("/model/instanceLayer/entities/entity");
    private static final IXPathExpression xpMasterLayer = compileXPath("/model/masterLayers/masterLayer");
    private static final IXPathExpression xpMasterEntity = compileXPath("entities/entity");
    private static final IXPathExpression xpColumns = compileXPath("columns/column");
    private static final IXPathExpression xpMatchingColumns = compileXPath("matchingOperation/matchings/matching");

    /**
     * A master entity's class attribute must equal this string exactly, otherwise the entity is
     * skipped during loading.
     */
    private static final String MASTER_PERSISTENT_ENTITY_CLASS = "com.garnolor.nme.engine.model.PersistentMasterEntity";

    /**
     * The values provider compares a step's layer with INSTANCE and treats any other value as the
     * master layer.
     */
    public enum ModelLayer {
        INSTANCE,
        MASTER
    }
    
    /**
     * Keyed by name in document order; a later entity with the same name replaces the value but
     * keeps the first one's position in iteration.
     */
    private final Map<String, ModelInstanceEntity> instanceEntities = new LinkedHashMap<>();
    private final Map<String, ModelMasterView> masterViews = new LinkedHashMap<>();

    /**
     * Parsing is eager, so a constructed provider is already fully loaded; parse and I/O failures
     * are rethrown unchecked, while a missing required attribute propagates as the
     * NullPointerException from getItemValue.
     */
    public NmeModelConfigProvider(File modelConfigFile) {
        try {
            loadFromFile(modelConfigFile);
        } catch (SAXException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void loadFromFile(File modelConfigFile) throws SAXException, IOException {
        Element model = XmlDomUtil.createRootElement(modelConfigFile);

        List<Node> instanceEntitiyNodes = xpInstanceEntity.evaluateList(model);
        for (Node instanceEntityNode : instanceEntitiyNodes) {
            String name = getItemValue(instanceEntityNode, "name");
            List<ModelColumn> columns = new ArrayList<>();
            // non-engine columns
            columns.add(new ModelColumn("id", EntityColumnType.LONG_INT, false));
            // Because id and source_id come first, a declared column with either name is dropped
            // by ModelEntity's first-wins merge; a declared id of type STRING, for example, still
            // ends up as LONG_INT.
            columns.add(new ModelColumn("source_id", EntityColumnType.STRING, false));

            // NmeInstanceEntity predefined columns (added first, so they win over same-named columns in model)
            for (NmeColumn nmeColumn : INmeInstanceEntity.engineColumnsSet) {
                columns.add(new ModelColumn(nmeColumn.getName(), nmeColumn.getType(), nmeColumn.isEngine()));
            }

            // matching columns (master id, match rule name, match quality, match related id, isolate flag)
            MatchingColumns matchingColumns = readMatchingColumns(instanceEntityNode);
            columns.addAll(matchingColumns.columns);
            
            // non-engine columns
            columns.addAll(readColumns(instanceEntityNode));

            // A duplicate entity name replaces the earlier entity, so a later consolidation lookup
            // sees only the last definition.
            instanceEntities.put(name, new ModelInstanceEntity(name, columns, matchingColumns.matchingColumnsByMasterId));
        }

        // Must run after the instance loop, because consolidation lookups below read
        // instanceEntities.
        List<Node> masterLayerNodes = xpMasterLayer.evaluateList(model);
        for (Node masterLayerNode : masterLayerNodes) {
            String mvName = getItemValue(masterLayerNode, "name");
            List<Node> masterEntityNodes = xpMasterEntity.evaluateList(masterLayerNode);

            List<ModelMasterEntity> masterEntities = new ArrayList<>();
            for (Node masterEntity : masterEntityNodes) {
                // only PersistentMasterEntity is read
                String type = getItemValue(masterEntity, "class");
                // Entities of any other class are dropped, so a master view can be stored with
                // zero entities.
                if (MASTER_PERSISTENT_ENTITY_CLASS.equals(type)) {
                    String name = getItemValue(masterEntity, "name");

                    Node consolidationNode = getConsolidationNode(masterEntity);
                    // Once a consolidation element exists, both instanceEntity and groupingColumn
                    // are required; a missing one throws NullPointerException and aborts the load.
                    String cieName = consolidationNode == null ? null : getItemValue(consolidationNode, "instanceEntity");
                    String groupingColumn = consolidationNode == null ? null : getItemValue(consolidationNode, "groupingColumn");

                    List<ModelColumn> columns = new ArrayList<>();
                    // non-engine columns
                    columns.add(new ModelColumn("id", EntityColumnType.LONG_INT, false));

                    // PersistentMasterEntity predefined columns (added first, so they win over same-named columns in model)
                    for (NmeColumn nmeColumn : INmeMasterEntity.engineColumnsSet) {
                        columns.add(new ModelColumn(nmeColumn.getName(), nmeColumn.getType(), nmeColumn.isEngine()));
                    }
                    
                    columns.addAll(readColumns(masterEntity));
                    // If cieName matches no parsed instance entity, the lookup yields null, so the
                    // master entity carries no instance entity although a consolidation was
                    // declared.
                    masterEntities.add(new ModelMasterEntity(name, columns, consolidationNode == null ? null : instanceEntities.get(cieName), groupingColumn));
                }
            }
            // A duplicate layer name replaces the earlier view.
            masterViews.put(mvName, new ModelMasterView(mvName, masterEntities));
        }

    }

    /**
     * Only direct children are checked, and the first one whose node name is consolidation wins;
     * null means the entity has no consolidation.
     */
    private Node getConsolidationNode(Node masterEntity) {
        NodeList childNodes = masterEntity.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node item = childNodes.item(i);
            if ("consolidation".equals(item.getNodeName())) {
                return item;
            }
        }
        return null;
    }

    /**
     * Declared columns are never engine columns. The type is upper-cased before valueOf, so
     * "string" and "String" both map to STRING. An unknown type throws IllegalArgumentException
     * and a missing name or type throws NullPointerException, and either one aborts the whole
     * load.
     */
    private List<ModelColumn> readColumns(Node entityNode) {
        List<ModelColumn> columns = new ArrayList<>();

        List<Node> columnNodes = xpColumns.evaluateList(entityNode);
        for (Node columnNode : columnNodes) {
            String name = getItemValue(columnNode, "name");
            String type = getItemValue(columnNode, "type");
            // origin is optional and stays null when absent; the values provider later filters on
            // the value "source".
            String origin = getItemValue(columnNode, "origin", null);
            ModelColumn column = new ModelColumn(name, EntityColumnType.valueOf(type.toUpperCase()), origin);
            columns.add(column);
        }
        return columns;
    }

    /**
     * Each matching yields a group of four columns. A matching with no child elements, for
     * example, gives master_id, match_rule_name, match_quality and match_related_id. Each group is
     * appended to columns and indexed by the master id column's name, and isolate flags from all
     * matchings are appended once at the end.
     */
    private MatchingColumns readMatchingColumns(Node entityNode) {
        // ModelColumn equality is by name only, so this set keeps one flag per distinct name; the
        // flags come out in HashSet iteration order, not in matching order.
        HashSet<ModelColumn> isolateFlagColums = new HashSet<>();
        List<ModelColumn> columns = new ArrayList<>();
        Map<String, List<ModelColumn>> matchingColumnsByMasterId = new HashMap<>();

        List<Node> matchingNodes = xpMatchingColumns.evaluateList(entityNode);
        // isolate flag columns are collected in a set, so a column shared by several matchings is added once

        for (Node matchingNode : matchingNodes) {
            List<ModelColumn> oneMatchingColumns = new ArrayList<>();

            ModelColumn midColumn = getMatchingColumn(matchingNode, "masterIdColumn", EntityColumnType.LONG_INT, "master_id");
            oneMatchingColumns.add(midColumn);
            oneMatchingColumns.add(getMatchingColumn(matchingNode, "matchRuleNameColumn", EntityColumnType.STRING, "match_rule_name"));
            oneMatchingColumns.add(getMatchingColumn(matchingNode, "matchQualityColumn", EntityColumnType.FLOAT, "match_quality"));
            oneMatchingColumns.add(getMatchingColumn(matchingNode, "matchRelatedIdColumn", EntityColumnType.LONG_INT, "match_related_id"));
            isolateFlagColums.add(getMatchingColumn(matchingNode, "isolateFlagColumn", EntityColumnType.BOOLEAN, "isolate_flag"));

            // If two matchings resolve to the same master id name, for example both defaulting to
            // master_id, only the later group stays in this map, while both groups go into
            // columns.
            matchingColumnsByMasterId.put(midColumn.getName(), oneMatchingColumns);
            columns.addAll(oneMatchingColumns);
        }
        columns.addAll(isolateFlagColums);

        return new MatchingColumns(columns, matchingColumnsByMasterId);
    }

    /**
     * Uses the text of the first child element named elName when one exists, otherwise
     * defaultName; every matching column is non-engine.
     */
    private ModelColumn getMatchingColumn(Node matchingNode, String elName, EntityColumnType type, String defaultName) {
        String name = defaultName;
        Element[] children = XmlDomUtil.getChildElementsByTagName(matchingNode, elName);
        if (children.length > 0) {
            name = XmlDomUtil.getTextFromChilds(children[0]);
        }
        return new ModelColumn(name, type, false);
    }

    /**
     * Carries the two results of readMatchingColumns back to the instance entity loop.
     */
    private static class MatchingColumns {
        private final List<ModelColumn> columns;
        private final Map<String, List<ModelColumn>> matchingColumnsByMasterId;

        public MatchingColumns(List<ModelColumn> columns, Map<String, List<ModelColumn>> matchingColumnsByMasterId) {
            this.columns = columns;
            this.matchingColumnsByMasterId = matchingColumnsByMasterId;
        }
    }

    /**
     * Returns a copy in document order, so changes by callers do not reach the provider.
     */
    public List<String> getInstanceEntityNames() {
        return new ArrayList<>(instanceEntities.keySet());
    }

    /**
     * Returns null for an unknown name; the values provider relies on that to return an empty
     * list.
     */
    public ModelInstanceEntity getInstanceEntity(String entityName) {
        return instanceEntities.get(entityName);
    }

    public List<String> getMasterViews() {
        return new ArrayList<>(masterViews.keySet());
    }

    public ModelMasterView getMasterView(String viewName) {
        return masterViews.get(viewName);
    }

    /**
     * Column descriptor; origin is set only for declared columns, and engineColumn is true only
     * for predefined columns the engine flags.
     */
    public static class ModelColumn {
        private final String name;
        private final EntityColumnType type;
        private final String origin;
        /** true for columns the engine marks as engine columns; otherwise false */
        private final boolean engineColumn;

        public ModelColumn(String name, EntityColumnType type, boolean engineColumn) {
            this(name, type, null, engineColumn);
        }

        public ModelColumn(String name, EntityColumnType type, String origin) {
            this(name, type, origin, false);
        }

        private ModelColumn(String name, EntityColumnType type, String origin, boolean engineColumn) {
            this.name = name;
            this.type = type;
            this.origin = origin;
            this.engineColumn = engineColumn;
        }

        public String getName() {
            return name;
        }

        public EntityColumnType getType() {
            return type;
        }

        public String getOrigin() {
            return origin;
        }

        public boolean isEngineColumn() {
            return engineColumn;
        }

        /**
         * Hash and equality both use only the name, so type, origin and engine flag are ignored in
         * sets and comparisons.
         */
        @Override
        public int hashCode() {
            return name == null ? 0 : name.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            if (getClass() != obj.getClass()) return false;
            
            ModelColumn other = (ModelColumn) obj;
            return Objects.equals(name, other.name);
        }
    }

    /**
     * Shared base for instance and master entities; the column order is the order in which the
     * loader assembled the columns.
     */
    public static class ModelEntity {
        private final String name;
        private final LinkedHashMap<String, ModelColumn> columns;

        public ModelEntity(String name, List<ModelColumn> columns) {
            this.name = name;
            // The merge function keeps the first column of each name and LinkedHashMap keeps
            // first-occurrence order, which is what makes predefined columns override declared
            // ones.
            this.columns = columns.stream().collect(Collectors.toMap(ModelColumn::getName, Function.identity(), (a, b) -> a, LinkedHashMap::new));
        }

        public String getName() {
            return name;
        }

        public List<ModelColumn> getColumns() {
            // Returns a fresh list on each call.
            return new ArrayList<>(columns.values());
        }

        public ModelColumn getColumnByName(String name) {
            return columns.get(name);
        }

    }

    public static class ModelInstanceEntity extends ModelEntity {
        private final Map<String, List<ModelColumn>> matchingColumnsByMasterIdColumn;

        public ModelInstanceEntity(String name, List<ModelColumn> columns, Map<String, List<ModelColumn>> matchingColumnsByMasterIdColumn) {
            super(name, columns);
            this.matchingColumnsByMasterIdColumn = matchingColumnsByMasterIdColumn;
        }

        /**
         * Returns null when masterIdColumn is not the master id name of any matching on this
         * entity.
         */
        public List<ModelColumn> getMatchingColumnsByMasterIdColumn(String masterIdColumn) {
            return matchingColumnsByMasterIdColumn.get(masterIdColumn);
        }
    }

    public static class ModelMasterEntity extends ModelEntity {
        /**
         * Null when the entity has no consolidation or its instanceEntity name did not resolve.
         */
        private final ModelInstanceEntity correspondingInstanceEntity;
        private final String groupingColumn;

        public ModelMasterEntity(String name, List<ModelColumn> columns, ModelInstanceEntity correspondingInstanceEntity, String groupingColumn) {
            super(name, columns);
            this.correspondingInstanceEntity = correspondingInstanceEntity;
            this.groupingColumn = groupingColumn;
        }

        public ModelInstanceEntity getCorrespondingInstanceEntity() {
            return correspondingInstanceEntity;
        }

        public String getGroupingColumn() {
            return groupingColumn;
        }
    }

    public static class ModelMasterView {
        private final String name;
        private final Map<String, ModelMasterEntity> entities;

        public ModelMasterView(String name, List<ModelMasterEntity> entities) {
            this.name = name;
            // Duplicate entity names within a view keep the first entity, in the same way as
            // column merging.
            this.entities = entities.stream().collect(Collectors.toMap(ModelEntity::getName, Function.identity(), (a, b) -> a, LinkedHashMap::new));
        }

        public String getName() {
            return name;
        }

        public List<ModelMasterEntity> getEntities() {
            return new ArrayList<>(entities.values());
        }

        public ModelMasterEntity getEntityByName(String name) {
            return entities.get(name);
        }
    }

    /**
     * A syntax error becomes unchecked here, which makes the static field initialisers, and so
     * class initialisation, fail.
     */
    private static IXPathExpression compileXPath(String xpath) {
        try {
            return new XPath().compile(xpath);
        } catch (XPathSyntaxException e) {
            throw new WrappingRuntimeException("Cannot compile XPath expression '" + xpath + "'", e);
        }
    }

    /**
     * For mandatory attributes: a missing or null attribute becomes a NullPointerException naming
     * the attribute.
     */
    private static String getItemValue(Node node, String attr) {
        String value = getItemValue(node, attr, null);
        if (value == null) {
            throw new NullPointerException("Attribute '" + attr + "' is not defined!");
        }
        return value;
    }

    /**
     * Returns defaultValue when the node has no attribute map, when the attribute is absent, or
     * when its value is null.
     */
    private static String getItemValue(Node node, String attr, String defaultValue) {
        NamedNodeMap attrs = node.getAttributes();

        if (attrs == null) {
            return defaultValue;
        }

        Node item = attrs.getNamedItem(attr);
        if (item == null) {
            return defaultValue;
        }

        String value = item.getNodeValue();
        if (value == null) {
            value = defaultValue;
        }

        return value;
    }

}
