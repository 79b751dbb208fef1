/*
 * Adapts a batch of data change events into per-entity lists of flat column maps by walking
 * related records along a configured entity hierarchy. createRuntime turns the root entity into a
 * configuration node and rejects configurations whose entities never appear on the adapter's
 * input. It then wraps a TraversingService. At transform time the service reports record/event
 * pairs, and either side may be null. Each pair is grouped by entity, flattened into a map of id,
 * record columns, a has_event flag and metadata, and then passed through the caller's transform.
 */
package com.garnolor.nme.engine.event.handler.publishers;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.events.Entity;
import com.garnolor.nme.core.events.process.INmeDataChangeEventFormat;
import com.garnolor.nme.core.events.process.INmeEventPlanAdapter;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.NmeEntityId;
import com.garnolor.nme.core.model.trans.INmeInstanceRecord;
import com.garnolor.nme.core.model.trans.INmeMasterRecord;
import com.garnolor.nme.core.model.trans.INmeRecordBase;
import com.garnolor.nme.engine.event.handler.ConfigurationNode;
import com.garnolor.nme.engine.event.handler.HasModelConfig;
import com.garnolor.nme.engine.event.handler.TraversingService;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Provider of record/event pairs. Traverses the records based on predefined parent/child hierarchy
 * so there are records created with relation to events.
 */
public class TraversingEventAdapter implements INmeEventPlanAdapter, HasModelConfig {

    /**
     * Flag key telling whether a pair carried an event (true) or only a traversed record (false).
     */
    private static final String HAS_EVENT_COLUMN_NAME = "has_event";
    /**
     * Prefix on record column keys, so a column called name becomes record_name and cannot collide
     * with id or the meta_ keys.
     */
    private static final String RECORD_COLUMN_COLUMN_PREFIX = "record_";

    /**
     * Holds one traversal result. Either part may be null, and the methods below use the record
     * first when deciding the entity and the id.
     */
    private static class RecordEventPair {

        private final INmeRecordBase record;
        private final INmeDataChangeEventFormat.INmeDataChangeEvent event;

        private RecordEventPair(INmeRecordBase record, INmeDataChangeEventFormat.INmeDataChangeEvent event) {
            this.record = record;
            this.event = event;
        }

        public INmeRecordBase getRecord() {
            return this.record;
        }

        public INmeDataChangeEventFormat.INmeDataChangeEvent getEvent() {
            return this.event;
        }
    }

    /**
     * Top of the configured hierarchy, read by createRuntime to build the configuration node.
     */
    private Entity root;

    public void setRoot(Entity root) {
        this.root = root;
    }

    @Override
    public INmeEventPlanAdapterRuntime createRuntime(INmeConfigContext ctx, Predicate<NmeEntityId> isInputed, INmeDataModel dataModel) throws NmeConfigException {
        ConfigurationNode configurationNode = createConfigurationNode(dataModel, this.root);

        // Rejects a configuration in which no traversed entity passes isInputed, and lists the
        // configured entities in the message.
        if (!atLeastOneTraversedEntityIsAccepted(isInputed, configurationNode)) {
            throw new NmeConfigException(ctx, "There is no entity configured for TraversingAdapter that is also on adapter input."
                    + "At least one entity in TraversingEventAdapter configuration must be configured for wrapping publisher. "
                    + "Actual adapter configuration contains: " + Joiner.on(", ").join(configurationNode.flattenEntities()));
        }
        return new TraversingEventAdapterRuntime(new TraversingService(dataModel, ctx.getLogger()), configurationNode, isInputed);
    }

    private boolean atLeastOneTraversedEntityIsAccepted(Predicate<NmeEntityId> isInputed, ConfigurationNode configurationNode) {
        // True as soon as one flattened entity passes the predicate. An empty configuration yields
        // false.
        return configurationNode.flattenEntities().stream().anyMatch(isInputed);
    }

    private class TraversingEventAdapterRuntime implements INmeEventPlanAdapterRuntime {

        private final TraversingService traversingService;
        private final ConfigurationNode rootNode;
        private final Predicate<NmeEntityId> isProduced;

        private TraversingEventAdapterRuntime(TraversingService traversingService, ConfigurationNode rootNode, Predicate<NmeEntityId> isInputed) {
            this.traversingService = traversingService;
            this.rootNode = rootNode;
            // An entity counts as produced when it is on the input or anywhere in the configured
            // hierarchy. The hierarchy is flattened again on every test.
            this.isProduced = isInputed.or(entity -> rootNode.flattenEntities().contains(entity));
        }

        @Override
        public <T> Map<NmeEntityId, List<T>> transform(Iterable<INmeDataChangeEventFormat.INmeDataChangeEvent> changes, Function<Map<String, Object>, T> transform) throws NmeException {
            List<RecordEventPair> batchList = new ArrayList<>();
            // The callback collects pairs in the order the service reports them. The null checks
            // below cover pairs that lack either the record or the event.
            traversingService.traverse(changes, rootNode, (record, event) -> batchList.add(new RecordEventPair(record, event)));
            // Grouped by entity id with the default grouping map, so the order of entities is not
            // kept, but each list keeps traversal order. Example: pairs for A, B, A give A with
            // two transformed maps and B with one.
            return batchList.stream().collect(Collectors.groupingBy(this::getEntityId, Collectors.mapping(((Function<RecordEventPair, Map<String, Object>>) this::createEventData).andThen(transform), Collectors.toList())));
        }

        @Override
        public Predicate<NmeEntityId> isProduced() {
            return this.isProduced;
        }

        /**
         * The record's entity is used when a record is present. The event's entity is used only
         * for pairs without a record.
         */
        private NmeEntityId getEntityId(RecordEventPair entry) {
            if (entry.getRecord() != null) {
                return entry.getRecord().getEntity().getEntityId();
            } else {
                return entry.getEvent().getEntityId();
            }
        }

        /**
         * Keys go into a LinkedHashMap in a fixed order. For a record of an entity with columns ID
         * and name and no event, the map holds id, record_name, record_eng_active, has_event=false
         * and then the meta_ keys. ID is skipped because the id test ignores case.
         */
        private Map<String, Object> createEventData(RecordEventPair entry) {
            Map<String, Object> sdr = new LinkedHashMap<>();

            if (entry.getRecord() != null) {
                INmeEntityBase type = entry.getRecord().getEntity();
                sdr.put("id", entry.getRecord().getId());
                type.getColumns().stream().filter(column -> !column.getName().equalsIgnoreCase("id"))
                        .forEach(column -> sdr.put(RECORD_COLUMN_COLUMN_PREFIX + column.getName(), entry.getRecord().getValue(column.getName())));
                sdr.put(RECORD_COLUMN_COLUMN_PREFIX + "eng_active", entry.getRecord().isActive());
            } else {
                // Without a record, only the event's id meta value fills the id key, and no
                // record_ keys are written.
                INmeDataChangeEventFormat.INmeDataChangeEventAccessor accessor = entry.getEvent().getFormat().createDataAccessor();
                sdr.put("id", accessor.getMetaValue(entry.getEvent(), "id"));
            }
            if (entry.getEvent() == null) {
                sdr.put(HAS_EVENT_COLUMN_NAME, false);
                fillMetaDataFromRecord(sdr, entry.getRecord());
            } else {
                sdr.put(HAS_EVENT_COLUMN_NAME, true);
                // When an event is present, the metadata comes from the event, not from the
                // record, even if a record is also present.
                fillEventMetaData(sdr, entry.getEvent());
                fillEventOldData(sdr, entry.getEvent());
            }
            return sdr;
        }
    }

    /**
     * Writes the common lifecycle dates and transaction ids first, then the keys that depend on
     * the record's layer. A record that is neither an instance nor a master record gets no
     * meta_layer key.
     */
    private void fillMetaDataFromRecord(Map<String, Object> sdr, INmeRecordBase record) {
        sdr.put("meta_id", record.getId());
        sdr.put("meta_entity", record.getEntity().getName());
        sdr.put("meta_activation_date", record.getMetadata().getActivationDate());
        sdr.put("meta_creation_date", record.getMetadata().getCreationDate());
        sdr.put("meta_deactivation_date", record.getMetadata().getDeactivationDate());
        sdr.put("meta_deletion_date", record.getMetadata().getDeletionDate());
        sdr.put("meta_last_update_date", record.getMetadata().getLastUpdateDate());
        sdr.put("meta_activation_tid", record.getMetadata().getActivationTid());
        sdr.put("meta_creation_tid", record.getMetadata().getCreationTid());
        sdr.put("meta_deactivation_tid", record.getMetadata().getDeactivationTid());
        sdr.put("meta_deletion_tid", record.getMetadata().getDeletionTid());
        sdr.put("meta_last_update_tid", record.getMetadata().getLastUpdateTid());

        if (record instanceof INmeInstanceRecord) {
            sdr.put("meta_layer", "instance");
            INmeInstanceRecord recordInst = (INmeInstanceRecord) record;
            sdr.put("meta_origin", recordInst.getOriginId().getName());
            sdr.put("meta_source_system", recordInst.getOriginId().getSystem().getName());
            sdr.put("meta_source_timestamp", recordInst.getMetadata().getSourceTimestamp());
            sdr.put("meta_last_source_update_date", recordInst.getMetadata().getLastSourceUpdateDate());
        } else if (record instanceof INmeMasterRecord) {
            sdr.put("meta_layer", "master");
            INmeMasterRecord recordMas = (INmeMasterRecord) record;
            sdr.put("meta_master_view", recordMas.getEntity().getView().getName());
            sdr.put("meta_nature", recordMas.getNature());
            sdr.put("meta_modified_by", recordMas.getModifiedBy());
        }
    }

}
