/*
 * Finds the stored records that a batch of data-change events touch, walking a tree of
 * ConfigurationNode entity types, and hands each record with its events to a caller's consumer.
 * Each call groups the events by entity id and opens one transaction, which is closed even on
 * failure. The inner session first gathers root ids bottom-up: leaves give foreign-key values read
 * from events, and inner nodes resolve their children's keys to their own parent keys from events
 * or a database lookup. It then loads records top-down node by node, removing each node's events
 * from the shared map as it publishes them. Events for entity ids never visited are published
 * last, looked up by their own ids.
 */
package com.garnolor.nme.engine.event.handler;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.events.process.INmeDataChangeEventFormat.INmeDataChangeEvent;
import com.garnolor.nme.core.mda.api.IMdmRecord;
import com.garnolor.nme.core.model.INmeColumnBase;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeRelationshipBase;
import com.garnolor.nme.core.model.NmeEntityId;
import com.garnolor.nme.core.model.SearchScope;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeUnorderedInList;
import com.garnolor.nme.core.model.batch.RecordChangeType;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;
import com.garnolor.nme.core.model.trans.INmeRecordBase;
import com.garnolor.nme.io.DisposableHolder;
import com.google.common.collect.ImmutableList;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.lang.StringUtils;

import static java.util.Collections.emptySet;
import static java.util.stream.Collectors.joining;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toSet;

/**
 * Holds only the data model and logger; per-call state lives in the inner session, so one instance
 * can serve separate traverse calls.
 */
public class TraversingService {
    protected final INmeDataModel model;
    protected final ILogger logger;

    public TraversingService(INmeDataModel model, ILogger logger) {
        this.model = model;
        this.logger = logger;
    }

    /**
     * The consumer is called with (record, event), with (record, null) for a loaded record that
     * has no event, or with (null, event) for a DELETE event whose record was not loaded.
     */
    public void traverse(Iterable<INmeDataChangeEvent> events, ConfigurationNode root, BiConsumer<INmeRecordBase, INmeDataChangeEvent> consumer) throws NmeException {
        INmeOnlineTransaction transaction = model.createTransaction();
        try {
            // The grouped map is mutable and owned by the session, which removes entries as nodes
            // are published; publishUnpublished depends on that removal.
            TraversingServiceSession serviceSession = new TraversingServiceSession(groupEventsByEntityId(events)
            , consumer
            , transaction);
            serviceSession.process(root);
        } finally {
            // Closing in finally means records handed to the consumer must be used before traverse
            // returns if they depend on the open transaction.
            transaction.close();
        }
    }

    /**
     * Keeps the per-call event map, consumer and transaction shared by the recursive methods
     * below.
     */
    private class TraversingServiceSession {
        final Map<NmeEntityId, Set<INmeDataChangeEvent>> events;
        final BiConsumer<INmeRecordBase, INmeDataChangeEvent> consumer;
        final INmeOnlineTransaction transaction;

        private TraversingServiceSession(Map<NmeEntityId, Set<INmeDataChangeEvent>> events
                , BiConsumer<INmeRecordBase, INmeDataChangeEvent> consumer
                , INmeOnlineTransaction transaction) {
            this.events = events;
            this.consumer = consumer;
            this.transaction = transaction;
        }

        /**
         * Order matters: root ids must be known before the top-down load, and leftovers can only
         * be found after traverse has removed the visited entity ids.
         */
        public void process(ConfigurationNode root) throws NmeException {
            List<Object> rootNodeIds = collectParentIds(root).collect(toList());
            traverse(root, rootNodeIds);
            publishUnpublished(events);
        }

        private Stream<Object> collectParentIds(ConfigurationNode node) throws NmeException {
            if (node.isLeaf()) {
                Function<INmeDataChangeEvent, Object> idGetter;
                // if this is root leaf - we need self id of event
                if (node.getRoot() == node) {
                    idGetter = createEventSelfIdentityGetter(node);
                } else {
                    // A non-root leaf reports the value of its foreign key to the parent, read
                    // from each event's new values.
                    idGetter = createEventParentIdentityGetter(node);
                }
                return events.getOrDefault(node.getEntityId(), emptySet()).stream()
                        .map(idGetter)
                        .distinct();
            } else {
                // Children report values of this node's identity, which must be turned into this
                // node's own parent keys below.
                Stream<Object> referencedByChildren = Stream.empty();
                for (ConfigurationNode childNode : node.getChildNodes()) {
                    referencedByChildren = Stream.concat(referencedByChildren, collectParentIds(childNode));
                }
                Function<INmeDataChangeEvent, Object> eventSelfIdentityGetter = createEventSelfIdentityGetter(node);
                Optional<ConfigurationNode> parentNode = node.getParentNode();
                if (parentNode.isPresent()) {
                    // distinct keeps each child-referenced id once, so one removal per event
                    // clears it from the lookup list.
                    List<Object> idsToLoad = referencedByChildren.distinct().collect(toList());
                    ArrayList<Object> parentIds = new ArrayList<>();
                    Function<INmeDataChangeEvent, Object> eventParentIdentityGetter = createEventParentIdentityGetter(node);
                    for (INmeDataChangeEvent event : events.getOrDefault(node.getEntityId(), emptySet())) {
                        parentIds.add(eventParentIdentityGetter.apply(event));
                        // When this node has its own event for a referenced id, the parent key
                        // comes from that event and the database lookup for it is skipped.
                        idsToLoad.remove(eventSelfIdentityGetter.apply(event));
                    }
                    // The result is not deduplicated here; duplicates are collapsed further up by
                    // distinct or by the in-list query.
                    return Stream.concat(parentIds.stream(), loadParentIds(entityIdToType(node.getEntityId()), node.getRelToParentName().orElse(null), idsToLoad));
                } else {
                    // At the root, ids from its own events and ids referenced from below are
                    // merged so that either kind of change reaches the root record.
                    return Stream.concat(events.getOrDefault(node.getEntityId(), emptySet()).stream().map(eventSelfIdentityGetter), referencedByChildren)
                            .distinct();
                }
            }
        }

        /**
         * ids are parent keys for a child node, or root identities for the root; each node's
         * records are loaded before its children, which receive those records' identities.
         */
        private void traverse(ConfigurationNode node, Collection<Object> ids) throws NmeException {
            INmeEntityBase entityType = entityIdToType(node.getEntityId());
            // This getter matches records to events in publish; identityGetter below instead
            // produces the keys passed on to child nodes.
            Function<INmeRecordBase, Object> recordIdentityGetter = getRecordIdentity(entityType);
            String identityColumnName = getIdentityColumnName(entityType);
            Function<INmeRecordBase, Object> identityGetter = "id".equals(identityColumnName)
                    ? record -> record.getId()
                    : record -> record.getValue(identityColumnName);
            Collection<? extends INmeRecordBase> records;
            Collection<Object> recordsIds;

            // A child node is looked up by its foreign key column (a named relationship's child
            // key, else master_id) against the parent's ids.
            if (node.getParentNode().isPresent()) {
                records = loadEntities(entityIdToType(node.getEntityId()), getParentColumnName(node), ids);
                recordsIds = records.stream().map(identityGetter).collect(toList());
            } else {
                records = loadEntities(entityIdToType(node.getEntityId()), identityColumnName, ids);
                // The root passes on the requested ids, not the matched ones, so children are
                // still queried for ids with no stored root record.
                recordsIds = ids;
            }

            //now ids contains ids of current node - and we want to process children
            // remove will return null in case there is no event for current node.
            publish(events.remove(node.getEntityId()), createEventSelfIdentityGetter(node), records, recordIdentityGetter);

            //recursively process child nodes by entityId
            for (ConfigurationNode childNode : node.getChildNodes()) {
                // Each child receives only the identities of records loaded for this node, never
                // ids from unrelated branches.
                traverse(childNode, recordsIds);
            }

        }

        /**
         * Maps the given identities of entityType to the values of its foreign key to the parent,
         * reading only id, identity and key columns; an empty input avoids building a query.
         */
        private Stream<Object> loadParentIds(INmeEntityBase entityType, String relationName, Collection<Object> ids) throws NmeException {
            String identityColumnName = getIdentityColumnName(entityType);
            if (ids.isEmpty()) {
                return Stream.empty();
            }
            String fkColumnToParent;
            INmeUnorderedInList<Map<String, Object>> inList;
            if (entityType instanceof INmeInstanceEntity) {
                // For instance entities without a named relationship the parent is the master,
                // referenced through master_id.
                fkColumnToParent = StringUtils.isBlank(relationName) ? "master_id" : getRelationshipByName(entityType, relationName).getChildKeyColumn();
                inList = transaction
                        .getInstanceAccessor((INmeInstanceEntity) entityType)
                        .createUnorderedInList(identityColumnName, SearchScope.EXISTING, ImmutableList.of("id", identityColumnName, fkColumnToParent));
            } else {
                // Master entities have no default parent key, so the relationship named by the
                // node is looked up and a missing one raises NmeException.
                fkColumnToParent = getRelationshipByName(entityType, relationName).getChildKeyColumn();
                inList = transaction
                        .getMasterAccessor((INmeMasterEntity) entityType)
                        .createUnorderedInList(identityColumnName, SearchScope.EXISTING, ImmutableList.of("id", identityColumnName, fkColumnToParent));
            }
            try {
                for (Object id : ids) {
                    // Each id is converted by the identity column's type so it matches the stored
                    // column's value type.
                    inList.addRequest(entityType.getColumnByName(getIdentityColumnName(entityType)).getType().fromObject(id));
                }
                List<Object> parentIds = new ArrayList<>();
                for (Map<String, Object> rec : inList.getMatched()) {
                    parentIds.add(rec.get(fkColumnToParent));
                }
                // Parent keys are copied into a list before the finally block disposes the in-list
                // they came from.
                return parentIds.stream();
            } finally {
                // The in-list is disposed even when a request or the match fails.
                DisposableHolder.safeDispose(inList);
            }
        }

        /**
         * Loads existing records whose identityColumnName value is among ids; entity kinds other
         * than instance or master raise NmeException.
         */
        private Collection<? extends INmeRecordBase> loadEntities(INmeEntityBase entityType, String identityColumnName, Collection<Object> ids) throws NmeException {
            INmeUnorderedInList<? extends INmeRecordBase> inList;

            if (entityType instanceof INmeInstanceEntity) {
                inList = transaction
                        .getInstanceAccessor((INmeInstanceEntity) entityType)
                        .createUnorderedInList(identityColumnName, SearchScope.EXISTING);
            } else if (entityType instanceof INmeMasterEntity) {
                inList = transaction
                        .getMasterAccessor((INmeMasterEntity) entityType)
                        .createUnorderedInList(identityColumnName, SearchScope.EXISTING);
            } else {
                throw new NmeException("Unsupported entity type : " + entityType.getName());
            }
            try {
                for (Object id : ids) {
                    inList.addRequest(entityType.getColumnByName(identityColumnName).getType().fromObject(id));
                }
                // Records are copied out before disposal, so callers never iterate a disposed
                // in-list.
                List<INmeRecordBase> records = new ArrayList<>();
                for (INmeRecordBase rec : inList.getMatched()) {
                    records.add(rec);
                }
                return records;
            } finally {
                DisposableHolder.safeDispose(inList);
            }
        }


        /**
         * Handles entity ids left in the map: types absent from the tree, or events not removed
         * during traverse. Each is loaded by its events' own identities.
         */
        private void publishUnpublished(Map<NmeEntityId, Set<INmeDataChangeEvent>> events) throws NmeException {
            for (Map.Entry<NmeEntityId, Set<INmeDataChangeEvent>> entry : events.entrySet()) {
                INmeEntityBase recordType = entityIdToType(entry.getKey());
                Function<INmeDataChangeEvent, Object> eventSelfIdentityGetter = createEventSelfIdentityGetter(recordType);
                // A set drops repeated identities so each record is requested once.
                Set<Object> ids = entry.getValue().stream().map(eventSelfIdentityGetter).collect(Collectors.toSet());
                Collection<? extends INmeRecordBase> records = loadEntities(recordType, getIdentityColumnName(recordType), ids);
                publish(entry.getValue(), eventSelfIdentityGetter, records, getRecordIdentity(recordType));
            }
        }

        /**
         * Matches events to records by the event's meta id and the record's getId, not through the
         * two identity getters passed in; a null events set means the node had no events.
         */
        private void publish(Set<INmeDataChangeEvent> events
                , Function<INmeDataChangeEvent, Object> identityGetter
                , Collection<? extends INmeRecordBase> records
                , Function<INmeRecordBase, Object> recordIdentityGetter) {
            int toStringItemLimit = 10;
            int numberOfEvents = events != null ? events.size() : 0;
            int numberOfRecords = records.size();

            // The meta id is expected as a BigInteger and reduced to a long to serve as the
            // grouping key.
            Function<INmeDataChangeEvent, Object> eventIdentityGetter_ = event -> ((BigInteger) getEventMetaValue(event, "id")).longValue();
            Function<INmeRecordBase, Object> recordIdentityGetter_ = IMdmRecord::getId;

            // Renders at most toStringItemLimit events across all groups, one per line, with
            // source_system added for instance-layer events.
            Function<Collection<Set<INmeDataChangeEvent>>, String> eventsToString = items -> items.stream()
                    .flatMap(Set::stream)
                    .limit(toStringItemLimit)
                    .map(event -> "\n\t" + eventIdentityGetter_.apply(event) + ", "
                            + getEventMetaValue(event, "event_type") + ", "
                            + event.getEntityId()
                            + (event.getEntityId().getLayer().equals("instance") ? ", " + getEventMetaValue(event, "source_system") : ""))
                    .collect(joining());

            Map<Object, Set<INmeDataChangeEvent>> eventMap;
            if (events == null) {
                eventMap = new HashMap<>();
            } else {
                // Events sharing a meta id share one set; the log text of all events is built
                // before the loops below drain this map.
                eventMap = events.stream()
                        .collect(Collectors.groupingBy(eventIdentityGetter_, toSet()));
            }

            // fill values for logging
            String allEvents = eventsToString.apply(eventMap.values());

            for (INmeRecordBase record : records) {
                // Removing the entry marks those events as delivered, so only unmatched events
                // remain afterwards.
                Set<INmeDataChangeEvent> recordEvents = eventMap.remove(recordIdentityGetter_.apply(record));
                if (recordEvents == null) {
                    // A record reached through the tree without its own event is still published,
                    // with a null event.
                    consumer.accept(record, null);
                } else {
                    recordEvents.forEach(recordEvent -> consumer.accept(record, recordEvent));
                }
            }
            // Events with no loaded record can only be published when they are deletions, since
            // there is no record left to load.
            Iterator<Map.Entry<Object, Set<INmeDataChangeEvent>>> recordEventsIterator = eventMap.entrySet().iterator();
            // publish records that were deleted
            while (recordEventsIterator.hasNext()) {
                Map.Entry<Object, Set<INmeDataChangeEvent>> eventEntry = recordEventsIterator.next();
                Iterator<INmeDataChangeEvent> eventIterator = eventEntry.getValue().iterator();
                while (eventIterator.hasNext()) {
                    INmeDataChangeEvent event = eventIterator.next();
                    // Enum valueOf throws IllegalArgumentException if event_type is not a
                    // RecordChangeType constant name.
                    if (RecordChangeType.valueOf((String) getEventMetaValue(event, "event_type")) == RecordChangeType.DELETE) {
                        consumer.accept(null, event);
                        eventIterator.remove();
                    }
                }

                // Dropping emptied groups leaves only non-delete unmatched events for the warning
                // check.
                if (eventEntry.getValue().isEmpty()) {
                    recordEventsIterator.remove();
                }
            }

            // Anything left is an event that matched no record and is not a delete; it is logged
            // and never passed to the consumer.
            if (!eventMap.isEmpty()) {
                String leftoverEvents = eventsToString.apply(eventMap.values());
                String recordIds = records.stream().limit(toStringItemLimit).map(record -> "\n\t"
                        + recordIdentityGetter_.apply(record) + ", "
                        + record.getEntity().getEntityId()
                        + (record instanceof INmeBatchInstanceRecord ? ", " + ((INmeBatchInstanceRecord) record).getOriginId().getSystem() : ""))
                        .collect(joining());
                // Each list shows up to ten items plus an omitted count; the remaining-events
                // figure counts distinct meta ids, not single events.
                logger.warn(String.format("All events should be associated with a record.\nAll events(%s): %s%s\nRemaining events(%s): %s%s\nRecords(%s): %s%s",
                        numberOfEvents, allEvents, numberOfEvents > toStringItemLimit ? "\n\t..." + (numberOfEvents - toStringItemLimit) + " more events omitted" : "",
                        eventMap.values().size(), leftoverEvents, eventMap.values().size() > toStringItemLimit ? "\n\t..." + (eventMap.values().size() - toStringItemLimit) + " more events omitted" : "",
                        numberOfRecords, recordIds, numberOfRecords > toStringItemLimit ? "\n\t..." + (numberOfRecords - toStringItemLimit) + " more records omitted" : ""
                ));
            }
        }
    }

    /**
     * Events equal under equals collapse into one entry of their entity id's set.
     */
    private Map<NmeEntityId, Set<INmeDataChangeEvent>> groupEventsByEntityId(Iterable<INmeDataChangeEvent> events) {
        return StreamSupport.stream(events.spliterator(), false)
                .collect(Collectors.groupingBy(INmeDataChangeEvent::getEntityId, Collectors.toSet()));
    }

    /**
     * Resolves an event's entity id to its model type by name, layer and master view, failing with
     * NmeException when the model lacks it.
     */
    private INmeEntityBase entityIdToType(NmeEntityId entityId) throws NmeException {
        return model.findEntity(entityId.getName(), entityId.getLayer(), entityId.getMasterView())
                .orElseThrow(() -> new NmeException("Type '" + entityId + "' does not exist in model"));
    }

    private Function<INmeDataChangeEvent, Object> createEventSelfIdentityGetter(ConfigurationNode node) throws NmeException {
        return createEventSelfIdentityGetter(entityIdToType(node.getEntityId()));
    }

    /**
     * Instance events carry their identity as the new value of source_id, master events as meta
     * value id; both are converted by the identity column's type for comparison with loaded keys.
     */
    private Function<INmeDataChangeEvent, Object> createEventSelfIdentityGetter(INmeEntityBase nodeEntityType) {
        String identityColumnName = getIdentityColumnName(nodeEntityType);
        INmeColumnBase identityColumn = nodeEntityType.getColumnByName(identityColumnName);
        if (nodeEntityType instanceof INmeInstanceEntity) {
            return event -> identityColumn.getType().fromObject(getEventNewValue(event, identityColumnName));
        } else {
            return event -> identityColumn.getType().fromObject(getEventMetaValue(event, identityColumnName));
        }
    }

    /**
     * Instance records are identified by their source_id value, master records by getId; any other
     * entity kind raises NmeException.
     */
    private Function<INmeRecordBase, Object> getRecordIdentity(INmeEntityBase entityType) throws NmeException {
        if (entityType instanceof INmeInstanceEntity) {
            return record -> record.getValue(getIdentityColumnName(entityType));
        } else if (entityType instanceof INmeMasterEntity) {
            return IMdmRecord::getId;
        } else {
            throw new NmeException("Unsupported entity type : " + entityType.getName());
        }
    }

    /**
     * Names the child-side key column linking a node to its parent, falling back to master_id when
     * no relationship is named.
     */
    private String getParentColumnName(ConfigurationNode node) throws NmeException {
        if (node.getRelToParentName().isPresent()) {
            return getRelationshipByName(entityIdToType(node.getEntityId()), node.getRelToParentName().get()).getChildKeyColumn();
        } else {
            // master is as always the parent
            return "master_id";
        }
    }

    /**
     * Instance entities are keyed by source_id and every other kind by id.
     */
    private String getIdentityColumnName(INmeEntityBase entity) {
        return entity instanceof INmeInstanceEntity ? "source_id" : "id";
    }

    /**
     * Reads the parent key from each event's new values, converted by that key column's type.
     */
    private Function<INmeDataChangeEvent, Object> createEventParentIdentityGetter(ConfigurationNode node) throws NmeException {
        String columnName = getParentColumnName(node);
        INmeEntityBase recordType = entityIdToType(node.getEntityId());
        INmeColumnBase identityColumn = recordType.getColumnByName(columnName);
        return event -> identityColumn.getType().fromObject(getEventNewValue(event, columnName));
    }

    /**
     * A new data accessor is created from the event's format on every call.
     */
    private Object getEventNewValue(INmeDataChangeEvent event, String columnName) {
        return event.getFormat().createDataAccessor().getNewValue(event, columnName);
    }

    private Object getEventMetaValue(INmeDataChangeEvent event, String columnName) {
        return event.getFormat().createDataAccessor().getMetaValue(event, columnName);
    }

    /**
     * Turns a missing relationship into an NmeException that names it, instead of returning null.
     */
    private INmeRelationshipBase getRelationshipByName(INmeEntityBase entityType, String name) throws NmeException {
        INmeRelationshipBase relationship = entityType.getRelationshipByName(name);
        if (relationship == null) {
            throw new NmeException("Unable to find relationship by name '" + name + "'.");
        }
        return relationship;
    }
}
