/*
 * Builds the XML request schema for purge services from the data model, then executes a purge
 * request against a batch transaction. createRequestSchema and its helpers declare one element
 * type per instance or non-virtual master entity, with optional relationship selectors.
 * prepareData walks the request's child elements and resolves each one to an instance or master
 * record. The markRecordsForPurge overloads recursively collect the related records into a table
 * keyed by entity and id. For master-rooted entries, purgeMasterOrphans also adds masters whose
 * instances are all being purged. writePurgedRecords then deletes and writes every collected
 * record once, and reports each to the history action built by createPurgeAction.
 */
package com.garnolor.nme.internal.engine.services.handlers.purge;

import static com.garnolor.nme.internal.engine.services.WsdlBuilder.createSchemaAttribute;
import static com.garnolor.nme.internal.engine.services.WsdlBuilder.createSchemaComplexType;
import static com.garnolor.nme.internal.engine.services.WsdlBuilder.createSchemaElement;
import static java.util.Collections.singletonMap;
import static org.apache.ws.commons.schema.constants.Constants.XSD_LONG;
import static org.apache.ws.commons.schema.constants.Constants.XSD_STRING;

import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.NmeClientErrorException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.NmeExecutionException;
import com.garnolor.nme.core.exec.INmeExecutor;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeInstanceRelationship;
import com.garnolor.nme.core.model.INmeInstanceRelationshipType;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeMasterRelationship;
import com.garnolor.nme.core.model.INmeMasterRelationshipType;
import com.garnolor.nme.core.model.INmeMasterView;
import com.garnolor.nme.core.model.MasterEntityType;
import com.garnolor.nme.core.model.SearchScope;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeBatchMasterAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchMasterRecord;
import com.garnolor.nme.core.model.batch.INmeBatchRecordBase;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.batch.INmeRecordHolder.INmeRecordWriter;
import com.garnolor.nme.core.model.batch.IProcessedRecordInfo;
import com.garnolor.nme.core.plugin.history.INmeHistory;
import com.garnolor.nme.core.plugin.history.INmeHistoryModel.INmeHistoryPurgeAction;
import com.garnolor.nme.internal.engine.services.WsdlBuilder;
import com.garnolor.nme.internal.engine.services.handlers.IRelationshipSelector;
import com.garnolor.nme.internal.engine.services.handlers.NmeServiceBase;
import com.garnolor.nme.internal.engine.services.handlers.RelationshipSelector;
import com.garnolor.nme.internal.engine.services.handlers.rw.ProcessedRecordInfo;
import com.garnolor.nme.io.DisposableHolder;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableTable;
import com.google.common.collect.Table;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.StreamSupport;

import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaSequence;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
 * Abstract base class for services responsible for purging data.
 */
abstract class ProcessPurgeServiceBase extends NmeServiceBase {

    /**
     * Group name and data-service flag are fixed for every purge service and passed straight to
     * the NmeServiceBase constructor.
     */
    static final String SERVICE_GROUP = "Write services";
    static final boolean IS_DATA_SERVICE = false;

    /**
     * No-op history action returned by createPurgeAction when there is no history, so callers can
     * call addPurge and execute without null checks.
     */
    static final INmeHistoryPurgeAction HISTORY_DUMMY_PURGE = new INmeHistoryPurgeAction() {
        @Override
        public void execute() {
        }

        @Override
        public void addPurge(INmeEntityBase entity, long id) {
        }
    };

    /**
     * Type identifier built as "service." followed by the service name, e.g. name "purge" gives
     * "service.purge".
     */
    protected final String typeId;
    protected final INmeDataModel model;

    ProcessPurgeServiceBase(String name, INmeDataModel model, INmeExecutor executor) {
        super(name, SERVICE_GROUP, IS_DATA_SERVICE, executor);
        this.typeId = "service." + name;
        this.model = model;
    }

    @Override
    public void createRequestSchema(XmlSchema schema, XmlSchemaComplexType schemaType) {
        XmlSchemaSequence sequence = new XmlSchemaSequence();
        schemaType.setParticle(sequence);

        XmlSchemaComplexType relationships = createRelationshipsSchemaType(schema);
        XmlSchemaComplexType masterRelationships = createNestableRelationshipsSchemaType(schema, relationships);

        Set<String> instanceEntityNames = new HashSet<>();
        for (INmeInstanceEntity instanceEntity : model.getInstanceLayer().getEntities()) {
            instanceEntityNames.add(instanceEntity.getName());
        }

        Set<String> masterEntityNames = new HashSet<>();
        for (INmeMasterView masterView : model.getMasterModel().getMasterViews()) {
            for (INmeMasterEntity masterEntity : masterView.getEntities()) {
                // Virtual masters are left out of the schema, so a request cannot name them as
                // purge roots.
                if (masterEntity.getMasterType() != MasterEntityType.VIRTUAL) {
                    masterEntityNames.add(masterEntity.getName());
                }
            }
        }

        // Union of both layers; the two source sets are kept so each name can be classified as
        // instance, master or both.
        Set<String> allEntityNames = new HashSet<>();

        allEntityNames.addAll(instanceEntityNames);
        allEntityNames.addAll(masterEntityNames);

        for (String entityName : allEntityNames) {
            boolean isInstance = instanceEntityNames.contains(entityName);
            boolean isMaster = masterEntityNames.contains(entityName);
            XmlSchemaSequence typeSeq = new XmlSchemaSequence();
            XmlSchemaComplexType typeType = WsdlBuilder.createSchemaComplexType(schema, entityName + "EntityType", typeSeq);
            if (isMaster) {
                // The view attribute is required only for master-only entities; for a name that is
                // also an instance entity it stays optional, because prepareData treats an element
                // without view as an instance entry.
                typeType.getAttributes().add(createSchemaAttribute("view", XSD_STRING, !isInstance));
            }

            if (isInstance) {
                // All three are optional because a request gives either a numeric id or a
                // source_id together with its origin; prepareData picks which one to read by
                // whether origin is present.
                typeSeq.getItems().add(createSchemaElement("id", XSD_LONG, 0, 1));
                typeSeq.getItems().add(createSchemaElement("source_id", XSD_STRING, 0, 1));
                typeSeq.getItems().add(createSchemaElement("origin", XSD_STRING, 0, 1));
            } else {
                // Master-only entries can be addressed only by their numeric id, so it is
                // mandatory.
                typeSeq.getItems().add(createSchemaElement("id", XSD_LONG, 1, 1));
            }
            if (isInstance) {
                typeSeq.getItems().add(createSchemaElement("relationships", relationships.getQName(), 0, 1));
                // The lookup cannot miss here because isInstance means the name came from the
                // instance layer; the resulting type lists only that entity's own non-virtual
                // masters.
                XmlSchemaComplexType meType = createMasterEntitiesSchema(schema, masterRelationships, model.getInstanceLayer().getEntity(entityName));
                typeSeq.getItems().add(createSchemaElement("masterEntities", meType.getQName(), 0, 1));
            }
            if (isMaster) {
                typeSeq.getItems().add(createSchemaElement("instanceRelationships", relationships.getQName(), 0, 1));
                typeSeq.getItems().add(createSchemaElement("masterRelationships", masterRelationships.getQName(), 0, 1));
            }
            // Each entity may appear any number of times in the request, and each occurrence is
            // one purge root.
            sequence.getItems().add(createSchemaElement(entityName, typeType.getQName(), 0, Long.MAX_VALUE));
        }
    }

    /**
     * Declares a sequence of rel elements, each with a required name and an optional
     * instanceRelationships child of the plain relationships type. This lets a selected master
     * relationship also choose which instance relationships to follow on the related masters'
     * instances.
     */
    private XmlSchemaComplexType createNestableRelationshipsSchemaType(XmlSchema schema, XmlSchemaComplexType nestedRelationshipType) {
        XmlSchemaSequence relsSeq = new XmlSchemaSequence();
        XmlSchemaComplexType relationships = createSchemaComplexType(schema, "relationshipsNestableType", relsSeq);
        XmlSchemaSequence relSeq = new XmlSchemaSequence();
        XmlSchemaComplexType rel = createSchemaComplexType(schema, "relNestable", relSeq);
        rel.getAttributes().add(createSchemaAttribute("name", XSD_STRING, true));

        relSeq.getItems().add(createSchemaElement("instanceRelationships", nestedRelationshipType.getQName(), 0, 1));
        relsSeq.getItems().add(createSchemaElement("rel", rel.getQName(), 0, Long.MAX_VALUE));
        return relationships;
    }

    /**
     * Declares the plain selector type: any number of rel elements, each carrying only a required
     * name attribute and no nested content.
     */
    private XmlSchemaComplexType createRelationshipsSchemaType(XmlSchema schema) {
        XmlSchemaSequence relsSeq = new XmlSchemaSequence();
        XmlSchemaComplexType relationships = createSchemaComplexType(schema, "relationshipsType", relsSeq);
        XmlSchemaSequence relSeq = new XmlSchemaSequence();
        XmlSchemaComplexType rel = createSchemaComplexType(schema, "rel", relSeq);
        rel.getAttributes().add(createSchemaAttribute("name", XSD_STRING, true));

        relsSeq.getItems().add(createSchemaElement("rel", rel.getQName(), 0, Long.MAX_VALUE));
        return relationships;
    }

    /**
     * Builds the "masterEntitiesFor<Name>Type" for one instance entity, with one optional,
     * repeatable element per non-virtual master entity of that instance type. Each such element
     * requires a view attribute, which prepareData reads without a null check, and may carry
     * masterRelationships of the nestable type. The HashSet collapses master entities that share a
     * name into one element.
     */
    public XmlSchemaComplexType createMasterEntitiesSchema(XmlSchema schema, XmlSchemaComplexType masterRelationships, INmeInstanceEntity instanceType) {
        XmlSchemaSequence meSeq = new XmlSchemaSequence();
        XmlSchemaComplexType meType = createSchemaComplexType(schema, "masterEntitiesFor" + instanceType.getName() + "Type", meSeq);

        HashSet<String> masterNames = new HashSet<>();
        for (INmeMasterEntity mt : instanceType.getMasterEntities()) {
            if (mt.getMasterType() != MasterEntityType.VIRTUAL) {
                masterNames.add(mt.getName());
            }
        }

        for (String masterName : masterNames) {
            XmlSchemaSequence masterTypeSeq = new XmlSchemaSequence();
            XmlSchemaComplexType masterTypeType = createSchemaComplexType(schema, masterName + "MasterEntityType", masterTypeSeq);
            masterTypeType.getAttributes().add(createSchemaAttribute("view", XSD_STRING, true));

            masterTypeSeq.getItems().add(createSchemaElement("masterRelationships", masterRelationships.getQName(), 0, 1));
            meSeq.getItems().add(createSchemaElement(masterName, masterTypeType.getQName(), 0, Long.MAX_VALUE));

        }
        return meType;
    }

    /**
     * When history is present, returns a wrapper around the history model's purge action that
     * forwards execute unchanged. It also drops addPurge calls for entities that have no history
     * entity, so writePurgedRecords can report every record without checking. A null history
     * yields the shared no-op action.
     */
    INmeHistoryPurgeAction createPurgeAction(INmeHistory history) throws NmeException {
        if (history != null) {
            final INmeHistoryPurgeAction historyPurgeAction = history.getModel().createPurge();
            return new INmeHistoryPurgeAction() {
                @Override
                public void execute() throws NmeException {
                    historyPurgeAction.execute();
                }

                @Override
                public void addPurge(INmeEntityBase entity, long id) {
                    // The history-entity check runs on each call, so records of entities without
                    // history tracking are silently skipped.
                    if (history.getModel().getHistoryEntity(entity) != null) {
                        historyPurgeAction.addPurge(entity, id);
                    }
                }
            };
        } else {
            return HISTORY_DUMMY_PURGE;
        }
    }

    /**
     * Parses the request, marks the referenced records together with the selected related records for purge
     * and writes them as purged.
     *
     * @param subtask
     *         progress reporter of the subtask
     * @param recInfoList
     *         map filled with ids of purged records as keys and information about them as values
     * @param tran
     *         record batch transaction
     * @param historyPurgeAction
     *         action for writing purge data to history model
     * @param request
     *         input document
     * @throws NmeException
     *         when request structure or data are not valid
     */
    protected void prepareData(Element request, Map<Long, IProcessedRecordInfo> recInfoList, INmeHistoryPurgeAction historyPurgeAction, INmeBatchTransaction tran,
                               INmeProgressReporter subtask) throws NmeException {

        // Records are only collected while the request is parsed; nothing is written until every
        // child element has been processed.
        subtask.taskStarted();

        // Rows are entities and columns are record ids, so a record reached through several paths
        // or several request elements is stored once and written once.
        final HashBasedTable<INmeEntityBase, Long, INmeBatchRecordBase> records = HashBasedTable.create();
        // Every markRecordsForPurge and orphan step adds records only through this consumer, which
        // keeps the table the single list of records to purge.
        final Consumer<INmeBatchRecordBase> purgeFunction = r -> records.put(r.getEntity(), r.getId(), r);

        for (Element kid : XmlDomUtil.getChildElements(request)) {
            String entityName = kid.getLocalName();
            Attr view = kid.getAttributeNode("view");
            // A missing view attribute means the element names an instance entity; a present one
            // means a master entity in that view.
            if (view == null) {
                final INmeInstanceEntity type = model.getInstanceLayer().getEntity(entityName);
                if (type == null) {
                    throw new NmeClientErrorException("Element \"{0}\" does not map to any instance entity", entityName);
                }

                // Origin is optional. When it is present, the record is looked up by source_id
                // within that origin; otherwise the text of id is parsed as a long.
                final String origin = Optional.ofNullable(XmlDomUtil.getSingleChild(kid, "origin", false))
                        .map(el -> XmlDomUtil.getTextFromChilds(el, false))
                        .orElse(null);
                final String id = XmlDomUtil.getTextFromChilds(XmlDomUtil.getSingleChild(kid, origin == null
                        ? "id"
                        : "source_id", true));

                // One supplier serves both lookup paths so both report the same not-found message
                // with the entity name and the raw id text.
                Supplier<NmeExecutionException> recordNotFoundExceptionSupplier = () ->
                        new NmeExecutionException("Record of type {0} with id {1} does not exist", type.getName(), id);
                final INmeBatchInstanceRecord instanceRecord;

                if (origin == null) {
                    // A non-numeric id text makes Long.parseLong throw NumberFormatException
                    // instead of a client error.
                    instanceRecord = tran
                            .getInstanceAccessor(type)
                            .findRecord(Long.parseLong(id), SearchScope.ALL)
                            .orElseThrow(recordNotFoundExceptionSupplier);
                } else {
                    instanceRecord = tran
                            .getInstanceAccessor(type)
                            .findRecord(id, type.getOriginIdByName(origin), SearchScope.ALL)
                            .orElseThrow(recordNotFoundExceptionSupplier);
                }

                // Without masterEntities, the instance record itself is purged along with the
                // instances reached through the relationships selector. With masterEntities, only
                // the listed masters of this instance are purge roots, and the instance record is
                // not added directly.
                final Element masterEntitiesElement = XmlDomUtil.getSingleChild(kid, "masterEntities", false);
                if (masterEntitiesElement == null) {
                    // Purge the instance record and the instance records referenced by the instance relationship selector

                    final IRelationshipSelector relSel = RelationshipSelector.parse(kid, "relationships");
                    markRecordsForPurge(instanceRecord, tran, relSel, purgeFunction);
                } else {
                    // Purge the master records of the instance record listed in the master entities element

                    final IRelationshipSelector instanceSelector = RelationshipSelector.parse(kid, "instanceRelationships");
                    for (Element masterEntityElement : XmlDomUtil.getChildElements(masterEntitiesElement)) {
                        final String viewName = masterEntityElement.getAttributeNode("view").getValue();
                        final String masterEntityName = masterEntityElement.getLocalName();
                        // An unknown view name is not checked here before getEntity is called on
                        // the result; only a missing entity in a found view gets the client error
                        // below.
                        final INmeMasterEntity masterType = model.getMasterModel().getMasterView(viewName).getEntity(masterEntityName);
                        if (masterType == null) {
                            throw new NmeClientErrorException("\"{0}\" does not map to any master entity in view \"{1}\"", masterEntityName, viewName);
                        }

                        // The second name tells the parser which child element inside each master
                        // rel supplies the nested instance selector later returned by
                        // getNestedSelector.
                        final IRelationshipSelector masterSelector = RelationshipSelector.parse(masterEntityElement, "masterRelationships", "instanceRelationships");
                        // Finds the master of the given type that consolidates this instance
                        // record; if there is none, the request fails with the instance's type and
                        // id in the message.
                        final INmeBatchMasterRecord masterRecord = tran
                                .getMasterAccessor(masterType)
                                .getMasterOfInstance(instanceRecord)
                                .orElseThrow(() -> new NmeExecutionException("Record of type {0} with id {1} does not exist", type.getName(), id));

                        markRecordsForPurge(masterRecord, tran, masterSelector, instanceSelector, purgeFunction);
                    }
                }
            } else {
                // The view attribute's value selects the master view in which the element name is
                // resolved.
                final INmeMasterEntity type = model.getMasterModel().getMasterView(view.getValue()).getEntity(entityName);
                if (type == null) {
                    throw new NmeClientErrorException("Element \"{0}\" does not map to any master entity", entityName);
                }

                // Master entries need a numeric id element; source_id and origin are not supported
                // for them.
                final long id = Long.parseLong(XmlDomUtil.getTextFromChilds(XmlDomUtil.getSingleChild(kid, "id", true)));

                // Two selectors are parsed from the same element: one for master relationships to
                // follow and one for instance relationships to follow from the masters' instances.
                final IRelationshipSelector masterSelector = RelationshipSelector.parse(kid, "masterRelationships", "instanceRelationships");
                final IRelationshipSelector instanceSelector = RelationshipSelector.parse(kid, "instanceRelationships");

                final INmeBatchMasterRecord masterRecord = tran
                        .getMasterAccessor(type)
                        .findRecord(id, SearchScope.ALL)
                        .orElseThrow(() -> new NmeExecutionException("Record of type {0} with id {1} does not exist", type.getName(), id));

                markRecordsForPurge(masterRecord, tran, masterSelector, instanceSelector, purgeFunction);

                // Collects one single-cell table (instance entity, master entity, grouping value)
                // for each master entity of each instance record collected so far, including
                // records from earlier request elements. Equal tables collapse in the set. For
                // example, two purged instances of one entity that both hold grouping value 42 for
                // the same master give a single group to check. The cast assumes the grouping
                // column holds a Long.
                final Set<Table<INmeInstanceEntity, INmeMasterEntity, Long>> masterGroups = records
                                .rowMap()
                                .entrySet()
                                .stream()
                                .filter(recordsOfType -> recordsOfType.getKey() instanceof INmeInstanceEntity)
                                .flatMap(recordsOfType -> recordsOfType.getValue().values().stream())
                                .map(value -> (INmeBatchInstanceRecord) value)
                                .collect(
                                        HashSet::new,
                                        (groups, ir) -> ir
                                                .getEntity()
                                                .getMasterEntities()
                                                .forEach(mt -> groups.add(ImmutableTable.of(ir.getEntity(), mt, (Long) ir.getValue(mt.getConsolidation().getGroupingColumn())))),
                                        Set::addAll);
                // Each group is checked on its own; a master is added only if none of its
                // instances would survive the purge.
                for (Table<INmeInstanceEntity, INmeMasterEntity, Long> masterGroup : masterGroups) {
                    purgeMasterOrphans(masterGroup,
                            tran,
                            purgeFunction,
                            instanceRecord -> records.contains(instanceRecord.getEntity(), instanceRecord.getId()));
                }
            }
        }

        // Writing happens once, after all elements are processed, so shared records are written
        // only once.
        writePurgedRecords(records, tran, recInfoList, historyPurgeAction);

        subtask.taskFinished();
    }

    /**
     * Adds the record, then follows each relationship the selector names. Children are looked up
     * by equality of the child key column with the parent's key value, and the recursion continues
     * with the child selector for that relationship. How deep the recursion goes depends entirely
     * on the selectors parsed from the request.
     */
    private void markRecordsForPurge(INmeBatchInstanceRecord record, INmeBatchTransaction tran, IRelationshipSelector relSel, Consumer<INmeBatchRecordBase> purge)
            throws NmeException {
        final INmeInstanceEntity type = record.getEntity();
        purge.accept(record);
        for (INmeInstanceRelationship rel : type.getRelationships()) {
            if (relSel.isSelectedRelationship(rel.getName())) {
                final INmeInstanceRelationshipType relType = rel.getRelationshipType();
                final IRelationshipSelector childSelector = relSel.createChildSelector(rel.getName());
                final INmeInstanceEntity childType = rel.getTargetEntity();
                final INmeBatchInstanceAccessor childAcc = tran.getInstanceAccessor(childType);
                // The "id" key column is read through getId, because the record id is not taken
                // from the record's value columns.
                final Object parentKeyValue = "id".equals(rel.getParentKeyColumn()) ? record.getId() : record.getValue(rel.getParentKeyColumn());
                final Map<String, Object> params = singletonMap(rel.getChildKeyColumn(), parentKeyValue);
                INmeDisposableIterable<INmeBatchInstanceRecord> children = childAcc.findRecords(params, SearchScope.ALL);
                try {
                    for (INmeBatchInstanceRecord child : children) {
                        // findRecords matches only on the key column, so satisfiesRelationship
                        // filters out children that match the key but fail the relationship type's
                        // own conditions.
                        if (relType.satisfiesRelationship(record, child)) {
                            markRecordsForPurge(child, tran, childSelector, purge);
                        }
                    }
                } finally {
                    // The child iterable is disposed in finally, so a failure deeper in the
                    // recursion still releases it.
                    DisposableHolder.safeDispose(children);
                }
            }
        }
    }

    /**
     * Adds the master record. If the entity has a consolidation, all instances consolidated into
     * it are purged using the instance selector. Selected master relationships are then followed
     * the same way as for instances. Child masters receive the child selector for master
     * relationships and its nested selector for their own instances.
     */
    private void markRecordsForPurge(INmeBatchMasterRecord record, INmeBatchTransaction tran, IRelationshipSelector masterSelector, IRelationshipSelector instanceSelector,
                                     Consumer<INmeBatchRecordBase> purge) throws NmeException {
        final INmeMasterEntity type = record.getEntity();
        purge.accept(record);
        // Master entities without a consolidation have no corresponding instance entity, so only
        // their master relationships are followed.
        if (record.getEntity().getConsolidation() != null) {
            INmeDisposableIterable<INmeBatchInstanceRecord> instancesOfMaster = tran
                    .getInstanceAccessor(record.getEntity().getConsolidation().getCorrespondingInstanceEntity())
                    .getInstancesOfMaster(record);

            try {
                for (INmeBatchInstanceRecord instanceRecord : instancesOfMaster) {
                    markRecordsForPurge(instanceRecord, tran, instanceSelector, purge);
                }
            } finally {
                DisposableHolder.safeDispose(instancesOfMaster);
            }
        }
        for (INmeMasterRelationship rel : type.getRelationships()) {
            if (masterSelector.isSelectedRelationship(rel.getName())) {
                final INmeMasterRelationshipType relType = rel.getRelationshipType();
                final IRelationshipSelector childSelector = masterSelector.createChildSelector(rel.getName());
                final INmeMasterEntity childType = rel.getChild();
                final INmeBatchMasterAccessor childAcc = tran.getMasterAccessor(childType);
                final Object parentKeyValue = "id".equals(rel.getParentKeyColumn()) ? record.getId() : record.getValue(rel.getParentKeyColumn());
                final Map<String, Object> params = singletonMap(rel.getChildKeyColumn(), parentKeyValue);
                INmeDisposableIterable<INmeBatchMasterRecord> children = childAcc.findRecords(params, SearchScope.ALL);
                try {
                    for (INmeBatchMasterRecord child : children) {
                        if (relType.satisfiesRelationship(record, child)) {
                            markRecordsForPurge(child, tran, childSelector, childSelector.getNestedSelector(), purge);
                        }
                    }
                } finally {
                    DisposableHolder.safeDispose(children);
                }
            }
        }
    }

    /**
     * For each (instance entity, master entity, grouping value) cell, loads the instances that
     * share that master. The master is purged only if every one of them is already collected.
     */
    private void purgeMasterOrphans(Table<INmeInstanceEntity, INmeMasterEntity, Long> masterGroups, INmeBatchTransaction tran, Consumer<INmeBatchRecordBase> purgeFunction,
                                    Predicate<INmeBatchInstanceRecord> isPurged) throws NmeException {
        for (Map.Entry<INmeInstanceEntity, Map<INmeMasterEntity, Long>> masterGroup : masterGroups.rowMap().entrySet()) {
            INmeBatchInstanceAccessor instanceAccessor = tran.getInstanceAccessor(masterGroup.getKey());

            for (Map.Entry<INmeMasterEntity, Long> entry : masterGroup.getValue().entrySet()) {
                INmeDisposableIterable<INmeBatchInstanceRecord> instancesOfMaster = instanceAccessor.getInstancesOfMaster(entry.getKey(), entry.getValue());

                try {
                    boolean isOrphan = StreamSupport
                            .stream(instancesOfMaster.spliterator(), false)
                            .allMatch(isPurged);

                    // allMatch is true on an empty stream, so a master whose grouping value has no
                    // instances left is also treated as an orphan.
                    if (isOrphan) {
                        // Unlike the root lookups, which use SearchScope.ALL, the orphan master is
                        // looked up with SearchScope.EXISTING; if it is not found, nothing is
                        // added.
                        tran.getMasterAccessor(entry.getKey())
                                .findRecord(entry.getValue(), SearchScope.EXISTING)
                                .ifPresent(purgeFunction);
                    }
                } finally {
                    DisposableHolder.safeDispose(instancesOfMaster);
                }
            }
        }
    }

    /**
     * Processes the table one entity at a time, using a single writer per entity that is closed in
     * finally even when a record fails. For each record it calls delete and markForPurge before
     * writing it, then reports it to the history action.
     */
    private void writePurgedRecords(Table<? extends INmeEntityBase, Long, ? extends INmeBatchRecordBase> recordsToBePurged, INmeBatchTransaction tran,
                                    final Map<Long, IProcessedRecordInfo> recInfoList, INmeHistoryPurgeAction historyPurgeAction) throws NmeException {

        for (Map.Entry<? extends INmeEntityBase, ? extends Map<Long, ? extends INmeBatchRecordBase>> records : recordsToBePurged.rowMap().entrySet()) {
            final INmeEntityBase type = records.getKey();
            final INmeRecordWriter<? extends INmeBatchRecordBase> writer = openWriter(tran, type);
            try {
                for (INmeBatchRecordBase record : records.getValue().values()) {
                    record.delete();
                    record.markForPurge();
                    writePurgedRecord(record, writer, recInfoList);
                    // Reports to history after the record is written, so a write failure stops the
                    // loop before that record reaches history.
                    historyPurgeAction.addPurge(type, record.getId());
                }
            } finally {
                writer.close();
            }
        }
    }

    /**
     * Dispatches on the record's entity kind to the matching writer overload and stores processing
     * info keyed only by record id, so a later record with the same id replaces the earlier entry.
     */
    private void writePurgedRecord(INmeBatchRecordBase record, INmeRecordWriter writer,
                                   final Map<Long, IProcessedRecordInfo> recInfoList) throws NmeException {
        if (record.getEntity() instanceof INmeInstanceEntity) {
            recInfoList.put(record.getId(), new ProcessedRecordInfo((INmeBatchInstanceRecord) record));
            writer.addRecord((INmeBatchInstanceRecord) record);
        } else if (record.getEntity() instanceof INmeMasterEntity) {
            recInfoList.put(record.getId(), new ProcessedRecordInfo(record));
            writer.addRecord((INmeBatchMasterRecord) record);
        } else {
            // Records of any other entity kind cannot be written and abort the purge.
            throw new NmeException(MessageFormat.format("Unable to purge record {0} of type {1}", record.getId(), record.getEntity()));
        }
    }

    /**
     * Every type that is not an instance entity is cast to a master entity, so any other kind
     * would fail with ClassCastException here instead of the NmeException raised in
     * writePurgedRecord.
     */
    private INmeRecordWriter<? extends INmeBatchRecordBase> openWriter(INmeBatchTransaction tran, INmeEntityBase type) throws NmeException {
        if (type instanceof INmeInstanceEntity) {
            return tran.getInstanceAccessor((INmeInstanceEntity) type).getRecordHolder().openWriter();
        } else {
            return tran.getMasterAccessor((INmeMasterEntity) type).getRecordHolder().openWriter();
        }
    }
}
