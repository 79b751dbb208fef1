package com.garnolor.nme.engine.event.handler;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.shareddata.IDisposableHandler;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.events.INmeEventReader;
import com.garnolor.nme.core.events.INmeEventSession;
import com.garnolor.nme.core.events.process.INmeDataChangeEventFormat.INmeDataChangeEvent;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.NmeEntityId;
import com.garnolor.nme.core.model.SearchScope;
import com.garnolor.nme.core.model.batch.INmeUnorderedInList;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;
import com.garnolor.nme.io.DisposableHolder;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.lang.StringUtils;

/*
 * Groups the events which has to be processed together.
 */
public class EventGroupingService {

    /**
     * Model for making mapping between layers.
     */
    protected final INmeDataModel model;

    /**
     * Logger
     */
    protected final ILogger logger;

    public EventGroupingService(INmeDataModel model, ILogger logger) {
        this.model = model;
        this.logger = logger;
    }

    /**
     * Groups events from one session to events which has to be procesed in one batch (grouped by relations).
     *
     * @param session
     * session
     * @param root
     * root of the grouping configuration
     * @return grouped events
     * @throws NmeException
     * the nme exception
     */
    public Iterable<Iterable<INmeDataChangeEvent>> groupEvents(INmeEventSession<INmeDataChangeEvent> session, ConfigurationNode root) throws NmeException {
        ItemMap<INmeDataChangeEvent, NmeEntityId> itemMap = new ItemMap<>();
        INmeOnlineTransaction transaction = model.createTransaction();
        try {
            // The transaction is only needed for parent-id lookups during grouping and is closed
            // before the remaining events are read.
            proceed(session, root, itemMap, transaction);
        } finally {
            transaction.close();
        }
        Collection<NmeEntityId> buckets = itemMap.getBuckets();
        List<String> allEventTypes = session.getEventTypes();
        List<Iterable<INmeDataChangeEvent>> result = itemMap.flatMap();
// add all events which are not configured to be grouped together
        for (String type : allEventTypes) {
            if (!buckets.contains(NmeEntityId.fromFullName(type))) {
                INmeEventReader<INmeDataChangeEvent> events = null;
                try {
                    events = session.getEvents(type);
                    result.add(StreamSupport.stream(events.spliterator(), false).collect(Collectors.toList()));
                } finally {
                    // The reader may still be null if getEvents failed; it is disposed either way.
                    DisposableHolder.safeDispose((IDisposableHandler) events);
                }
            }
        }

        return result;
    }

    private void proceed(INmeEventSession<INmeDataChangeEvent> session,
            ConfigurationNode node,
            ItemMap<INmeDataChangeEvent, NmeEntityId> itemMap, INmeOnlineTransaction transaction) throws NmeException {
        INmeEventReader<INmeDataChangeEvent> events = session.getEvents(node.getEntityId().getFullName());
        try {
            // A leaf groups its events under its parent entity, keyed by the parent id read from
            // the event.
            if (node.isLeaf()) {
                // there is no child
                Optional<ConfigurationNode> parentNode = node.getParentNode();
                if (parentNode.isPresent()) {
                    // A single-node tree is rejected because a leaf without a parent has nothing
                    // to group by.
                    classifyEvents(events,
                            itemMap,
                            parentNode.get().getEntityId(),
                            createEventParentIdentityGetter(node),
                            node.getEntityId(),
                            createEventSelfIdentityGetter(node));
                } else {
                    // extreme case - event only one entity as configuration
                    throw new IllegalStateException("Configuration with only one entity is not supported yet.");
                }
            } else {
// for parents process all children
                for (ConfigurationNode child : node.getChildNodes()) {
                    proceed(session, child, itemMap, transaction);
                }

                INmeEntityBase entityType = entityIdToType(node.getEntityId());

                Optional<ConfigurationNode> parentNode = node.getParentNode();
                if (parentNode.isPresent()) {
// classify events by its parent
                    classifyEvents(events,
                            itemMap,
                            parentNode.get().getEntityId(),
                            createEventParentIdentityGetter(node),
                            node.getEntityId(),
                            createEventSelfIdentityGetter(node));
                    // readress parent id to parent's super parent
                    Optional<Map<Object, ItemCollector<INmeDataChangeEvent>>> bucket = itemMap.getBucket(node.getEntityId());
                    if (bucket.isPresent()) {
                        itemMap.relocate(node.getEntityId(),
                                parentNode.get().getEntityId(),
                                mapIdsToParentIds(entityType, node.getRelToParentName().orElse(null), bucket.get().keySet(), transaction));
                    }
                } else {
// this is root of configuration - there is no parent but there are child entities.
                    classifyEvents(events,
                            itemMap,
                            node.getEntityId(),
                            createEventSelfIdentityGetter(node),
                            node.getEntityId(),
                            createEventSelfIdentityGetter(node));
                }
            }
        } finally {
            DisposableHolder.safeDispose((IDisposableHandler) events);
        }
    }

    /**
     * Returns a map from this entity's identity value to the foreign key value pointing at its
     * parent, read for all requested ids in one lookup.
     */
    private Map<Object, Object> mapIdsToParentIds(INmeEntityBase entityType, String relationName, Collection<Object> ids, INmeOnlineTransaction transaction) throws NmeException {
        String identityColumnName = getIdentityColumn(entityType);
        String fkColumnToParent;
        INmeUnorderedInList<Map<String, Object>> inList;

        if (entityType instanceof INmeInstanceEntity) {
            // Instance entities with no relationship name reach their master through the master_id
            // column.
            fkColumnToParent = StringUtils.isBlank(relationName) ? "master_id" : entityType.getRelationshipByName(relationName).getChildKeyColumn();
            inList = transaction.getInstanceAccessor((INmeInstanceEntity) entityType).createUnorderedInList(identityColumnName, SearchScope.ALL,
                    ImmutableList.of("id", identityColumnName, fkColumnToParent));
        } else {
            fkColumnToParent = entityType.getRelationshipByName(relationName).getChildKeyColumn();
            inList = transaction.getMasterAccessor((INmeMasterEntity) entityType).createUnorderedInList(identityColumnName, SearchScope.ALL,
                    ImmutableList.of("id", identityColumnName, fkColumnToParent));
        }

        try {
            for (Object id : ids) {
                // Each id is converted to the identity column's type before being requested.
                inList.addRequest(entityType.getColumnByName(getIdentityColumn(entityType)).getType().fromObject(id));
            }
            Map<Object, Object> parentIds = new HashMap<>();
            for (Map<String, Object> values : inList.getMatched()) {
                // Only ids found in the store appear in the map; ids not found are left in their
                // current bucket.
                parentIds.put(values.get(identityColumnName), values.get(fkColumnToParent));
            }
            return parentIds;
        } finally {
            DisposableHolder.safeDispose(inList);
        }
    }

    private void classifyEvents(Iterable<INmeDataChangeEvent> allEvents,
            ItemMap<INmeDataChangeEvent, NmeEntityId> itemMap,
            NmeEntityId parentTtype,
            Function<INmeDataChangeEvent, Object> getParentIdentity,
            NmeEntityId itemType, Function<INmeDataChangeEvent, Object> getItemIdentity) {
        // A missing reader means the session has no events of that type, so nothing is classified.
        if (allEvents == null) {
            return;
        }
        for (INmeDataChangeEvent event : allEvents) {
            Object parentIdentity = getParentIdentity.apply(event);
            Object itemIdentity = getItemIdentity.apply(event);
            itemMap.addItem(event, parentTtype, parentIdentity, itemType, itemIdentity);
        }
    }

    private Function<INmeDataChangeEvent, Object> createEventSelfIdentityGetter(ConfigurationNode node) throws NmeException {
        INmeEntityBase nodeEntityType = entityIdToType(node.getEntityId());
        String identityColumn = getIdentityColumn(nodeEntityType);
        if (nodeEntityType instanceof INmeInstanceEntity) {
            // Instance events carry their identity as the new value of source_id; master events
            // carry it as a meta value of id.
            return (event) -> (event.getFormat().createDataAccessor().getNewValue(event, identityColumn));
        } else {
            return (event) -> (event.getFormat().createDataAccessor().getMetaValue(event, identityColumn));
        }
    }

    /**
     * Instance entities are identified by source_id, master entities by id.
     */
    private String getIdentityColumn(INmeEntityBase entity) {
        if (entity instanceof INmeInstanceEntity) {
            return "source_id";
        } else {
            return "id";
        }
    }

    /**
     * Creates a getter of the parent identity of an event.
     *
     * @param node
     * node
     * @return the function
     * @throws NmeException
     * the nme exception
     */
    private Function<INmeDataChangeEvent, Object> createEventParentIdentityGetter(ConfigurationNode node) throws NmeException {
        INmeEntityBase nodeEntityType = entityIdToType(node.getEntityId());
        String columnName;
        if (node.getRelToParentName().isPresent()) {
            columnName = nodeEntityType.getRelationshipByName(node.getRelToParentName().get()).getChildKeyColumn();
        } else {
            // Without a relationship name the parent is the master, reached through master_id.
            columnName = "master_id";
        }
        return (event) -> (event.getFormat().createDataAccessor().getNewValue(event, columnName));
    }

    /**
     * Convert entity id to the entity type of the model.
     *
     * @param entityId
     * entity id
     * @return the entity type
     * @throws NmeException
     * the nme exception
     */
    private INmeEntityBase entityIdToType(NmeEntityId entityId) throws NmeException {
        // Fails with an NmeException when the id does not match an entity in the model.
        return model.findEntity(entityId.getName(), entityId.getLayer(), entityId.getMasterView()).orElseThrow(
                () -> new NmeException("Type '" + entityId + "' does not exist in model"));
    }

    /**
     * The Interface ItemCollector.
     *
     * @param <T>
     * the generic type
     */
    interface ItemCollector<T> extends Iterable<T> {

        /**
         * Adds all.
         *
         * @param items
         * the items
         */
        void addAll(ItemCollector<T> items);

        /**
         * Adds the item.
         *
         * @param item
         * the item
         */
        void add(T item);

        /**
         * Destroy.
         */
        void destroy();
    }

    /**
     * The Class ArrayListItemCollector.
     *
     * @param <T>
     * the generic type
     */
    private static class ArrayListItemCollector<T> implements ItemCollector<T> {

        /**
         * The list.
         */
        private final List<T> list = new ArrayList<>();

        @Override
        public void add(T item) {
             list.add(item);
        }

        @Override
        public void addAll(ItemCollector<T> items) {
            for (T item : items) {
                list.add(item);
            }
        }

        @Override
        public Iterator<T> iterator() {
            return list.iterator();
        }

        @Override
        public void destroy() {
            list.clear();
        }

        @Override
        public String toString() {
            return "ArrayListItemCollector{" + "list=" + list + '}';
        }

    }

    /**
     * The Class ItemMap.
     *
     * @param <ITEM_TYPE>
     * the generic type
     * @param <BUCKET_TYPE>
     * the generic type
     */
    static class ItemMap<ITEM_TYPE, BUCKET_TYPE> {

        /**
         * All buckets keys.
         */
        private final Set<BUCKET_TYPE> allBucketsKeys = new HashSet<>();

        /**
         * The items map.
         */
        private final Map<BUCKET_TYPE, Map<Object, ItemCollector<ITEM_TYPE>>> itemsMap = new HashMap<>();

        /**
         * Gets the bucket.
         *
         * @param bucketKey
         * the bucket key
         * @return the bucket
         */
        Optional<Map<Object, ItemCollector<ITEM_TYPE>>> getBucket(BUCKET_TYPE bucketKey) {
            return Optional.ofNullable(itemsMap.get(bucketKey));
        }

        /**
         * Gets the buckets.
         *
         * @return the buckets
         */
        Collection<BUCKET_TYPE> getBuckets() {
            return Collections.unmodifiableSet(allBucketsKeys);
        }

        /**
         * Flat map.
         *
         * @return the list
         */
        List<Iterable<ITEM_TYPE>> flatMap() {
            // Each group key in every bucket becomes one group in the result, in hash order.
            return itemsMap.entrySet().stream().flatMap(entry -> entry.getValue().values().stream()).collect(Collectors.toList());
        }

        /**
         * Relocate.
         *
         * @param fromBucketKey
         * the from bucket key
         * @param toBucketKey
         * the to bucket key
         * @param keyMap
         * the key map
         */
        void relocate(BUCKET_TYPE fromBucketKey, BUCKET_TYPE toBucketKey, Map<Object, Object> keyMap) {
            //relocate items from source keys to target keys. 
            Map<Object, ItemCollector<ITEM_TYPE>> sourceBucket = itemsMap.get(fromBucketKey);
            if (sourceBucket == null) {
                throw new IllegalArgumentException("Source bucket " + fromBucketKey + "not found.");
            }
            Map<Object, ItemCollector<ITEM_TYPE>> targetBucket = ensureBucket(toBucketKey);
            for (Map.Entry<Object,Object> entry : keyMap.entrySet()) {
                ItemCollector<ITEM_TYPE> sourceItems = sourceBucket.get(entry.getKey());
                if(sourceItems == null) {
                    throw new IllegalArgumentException("Source id "+ entry.getKey() + " not found");
                }

                // Target groups are created on demand, so the null check below never fires.
                ItemCollector<ITEM_TYPE> targetItems = ensureBucketCollector(targetBucket, entry.getValue());
                if(targetItems == null) {
                    throw new IllegalArgumentException("Source id "+ entry.getValue() + " not found");
                }
                
                relocate(sourceItems,targetItems);
                
                // The emptied source group is removed, and the whole source bucket is dropped once
                // it has no keys left.
                removeBucketItem(entry.getKey(),sourceBucket,fromBucketKey);
            }

        }

        /**
         * Adds the item.
         *
         * @param item
         * the item
         * @param targetBucketKey
         * the target bucket key
         * @param targetKey
         * the target key
         * @param itemBucketKey
         * the item bucket key
         * @param itemKey
         * the item key
         */
        void addItem(ITEM_TYPE item, BUCKET_TYPE targetBucketKey, Object targetKey, BUCKET_TYPE itemBucketKey, Object itemKey) {
            // The item goes into its parent's group, and any items already grouped under the
            // item's own identity are merged into that same group, so parent and child events stay
            // together.
            ItemCollector<ITEM_TYPE> items = add(targetBucketKey, targetKey, item);
            // remove item for different bucket
            if (!itemBucketKey.equals(targetBucketKey)) {
                Map<Object, ItemCollector<ITEM_TYPE>> relatedItemsBucket = itemsMap.get(itemBucketKey);
                if (relatedItemsBucket != null) {
                    ItemCollector<ITEM_TYPE> relatedItems = relatedItemsBucket.get(itemKey);
                    if (relatedItems != null) {
                        relocate(relatedItems, items);
                    }
                    removeBucketItem(itemKey, relatedItemsBucket, itemBucketKey);
                }
            }

            // Records that this item type was grouped, so groupEvents does not emit it again as an
            // ungrouped type.
            allBucketsKeys.add(itemBucketKey);
        }

        /**
         * Relocate.
         *
         * @param sourceItems
         * the source items
         * @param targetItems
         * the target items
         */
        private void relocate(ItemCollector<ITEM_TYPE> sourceItems, ItemCollector<ITEM_TYPE> targetItems) {
            // Items are copied before the source is cleared; the target keeps the merged order of
            // existing items then moved items.
            targetItems.addAll(sourceItems);
            sourceItems.destroy();
        }

        /**
         * Removes the bucket item.
         *
         * @param key
         * the key
         * @param bucket
         * the bucket
         * @param bucketKey
         * the bucket key
         */
        private void removeBucketItem(Object key, Map<Object, ItemCollector<ITEM_TYPE>> bucket, BUCKET_TYPE bucketKey) {
            bucket.remove(key);
            // Empty buckets are removed so getBucket returns empty for them and flatMap never
            // yields them.
            if (bucket.isEmpty()) {
                itemsMap.remove(bucketKey);
            }
        }

        /**
         * Adds the item to the target bucket.
         *
         * @param targetBucketKey
         * the target bucket key
         * @param targetKey
         * the target key
         * @param item
         * the item
         * @return the item collector
         */
        private ItemCollector<ITEM_TYPE> add(BUCKET_TYPE targetBucketKey, Object targetKey, ITEM_TYPE item) {
            Map<Object, ItemCollector<ITEM_TYPE>> targetBucket = ensureBucket(targetBucketKey);
            ItemCollector<ITEM_TYPE> items = ensureBucketCollector(targetBucket, targetKey);
            items.add(item);
            return items;
        }

        @Override
        public String toString() {
            return "ItemMap{" + "itemsMap=" + itemsMap + '}';
        }

        /**
         * Ensure bucket.
         *
         * @param targetBucketKey
         * the target bucket key
         * @return the map
         */
        private Map<Object, ItemCollector<ITEM_TYPE>> ensureBucket(BUCKET_TYPE targetBucketKey) {
            return itemsMap.computeIfAbsent(targetBucketKey, key -> new HashMap<>());
        }

        /**
         * Ensure bucket collector.
         *
         * @param bucket
         * the bucket
         * @param key
         * the key
         * @return the item collector
         */
        private ItemCollector<ITEM_TYPE> ensureBucketCollector(Map<Object, ItemCollector<ITEM_TYPE>> bucket, Object key) {
            return bucket.computeIfAbsent(key, k -> new ArrayListItemCollector<>());
        }
    }

}
