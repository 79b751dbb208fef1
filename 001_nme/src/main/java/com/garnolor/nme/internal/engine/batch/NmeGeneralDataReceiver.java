/*
 * Collects incoming batch records per entity into storages and lets them be read back. A
 * DataReceiverBuilder first gathers, for each entity name, a map from column name to column type.
 * These come either from putTypeMap or column by column, as fillBuilder does with an entity's
 * source columns. build then creates the receiver, which makes one storage per entity from its
 * type map. addRecord keeps only the typed columns of a record, converting each value with its
 * column type; getRecords returns an entity's storage, and dispose releases every storage and
 * empties both maps.
 */
package com.garnolor.nme.internal.engine.batch;

import com.garnolor.dqc.commons.shareddata.IDisposableHandler;
import com.garnolor.dqc.commons.util.CaseInsensitiveKeyMap;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.INmeColumnBase;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.NmeModelUtil;
import com.garnolor.nme.core.model.batch.INmeRecordStorage;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

public class NmeGeneralDataReceiver implements INmeReadableBatchLoadDataReceiver, IDisposableHandler {
    private final Map<String, INmeRecordStorage<Map<String, Object>>> data;
    private final Map<String, Map<String, EntityColumnType>> typeMaps;

    /**
     * One storage is created for each entity entry by applying createStorage to that entity's type
     * map, so an entity without a type map has no storage.
     */
    public NmeGeneralDataReceiver(Function<Map<String, EntityColumnType>, INmeRecordStorage<Map<String, Object>>> createStorage, Map<String, Map<String, EntityColumnType>> typeMaps) {
        this.data = new CaseInsensitiveKeyMap();
        this.typeMaps = new CaseInsensitiveKeyMap(typeMaps);
        Iterator<Map.Entry<String, Map<String, EntityColumnType>>> entryIterator = typeMaps.entrySet().iterator();

        while(entryIterator.hasNext()) {
            Map.Entry<String, Map<String, EntityColumnType>> typeMapEntry = entryIterator.next();
            this.data.put(typeMapEntry.getKey(), createStorage.apply(typeMapEntry.getValue()));
        }

    }

    /**
     * An unknown entity name throws IllegalStateException before checkRecordBeforeAdd runs. The
     * stored record has exactly the columns of the type map: a key missing from recordData is
     * passed to fromObject as null, and keys not in the type map are dropped.
     */
    public void addRecord(String entityName, Map<String, Object> recordData) throws NmeException {
        Map<String, EntityColumnType> typeMap = this.typeMaps.get(entityName);
        if (typeMap == null) {
            throw new IllegalStateException("Entity collector '" + entityName + "' not found");
        } else {
            INmeRecordStorage<Map<String, Object>> recStor = this.data.get(entityName);
            this.checkRecordBeforeAdd(entityName, recordData);
            HashMap<String, Object> rec = new HashMap<>();
            Iterator<Map.Entry<String, EntityColumnType>> columnIterator = typeMap.entrySet().iterator();

            while(columnIterator.hasNext()) {
                Map.Entry<String, EntityColumnType> column = columnIterator.next();
                rec.put(column.getKey(), column.getValue().fromObject(recordData.get(column.getKey())));
            }

            recStor.addRecord(rec);
        }
    }

    /**
     * Does nothing here; a subclass can override it to reject a record by throwing NmeException
     * before any conversion or storage happens.
     */
    protected void checkRecordBeforeAdd(String entityName, Map<String, Object> recordData) throws NmeException {
    }

    /**
     * Adds up the sizes of all entity storages starting from 0, so a receiver with no entities
     * reports 0.
     */
    public long getTotalRecordCount() {
        return this.data.values().stream().map(INmeRecordStorage::getSize).reduce(0L, Long::sum);
    }

    /**
     * Throws instead of returning null for a name that has no storage, that is, one absent from
     * the type maps given at construction.
     */
    public INmeRecordStorage<Map<String, Object>> getRecords(String entityName) {
        INmeRecordStorage<Map<String, Object>> recStor = this.data.get(entityName);
        if (recStor == null) {
            throw new IllegalStateException("Instance entity '" + entityName + "' not found");
        } else {
            return recStor;
        }
    }

    /**
     * Every storage is disposed before the maps are cleared; afterwards addRecord and getRecords
     * throw IllegalStateException for any name. If one storage's dispose throws, the later
     * storages are not disposed and the maps are not cleared.
     */
    public void dispose() throws NmeException {
        Iterator<INmeRecordStorage<Map<String, Object>>> storageIterator = this.data.values().iterator();

        while(storageIterator.hasNext()) {
            INmeRecordStorage<Map<String, Object>> storage = storageIterator.next();
            storage.dispose();
        }

        this.data.clear();
        this.typeMaps.clear();
    }

    /**
     * For each entity, registers every column returned by NmeModelUtil.getSourceColumns with its
     * type. When two columns share a name, the type put last wins.
     */
    protected static DataReceiverBuilder fillBuilder(DataReceiverBuilder builder, Collection<? extends INmeEntityBase> recordTypes) throws NmeException {
        Iterator<? extends INmeEntityBase> typeIterator = recordTypes.iterator();

        while(typeIterator.hasNext()) {
            INmeEntityBase type = typeIterator.next();
            Iterator<? extends INmeColumnBase> columnIterator = NmeModelUtil.getSourceColumns(type).iterator();

            while(columnIterator.hasNext()) {
                INmeColumnBase column = columnIterator.next();
                builder.addReceivedColumn(type, column.getName(), column.getType());
            }
        }

        return builder;
    }

    /**
     * Uses createDefaultTypeMap, which starts each entity with an empty map, so an entity receives
     * only the columns that were added for it.
     */
    public static DataReceiverBuilder builder(Function<Map<String, EntityColumnType>, INmeRecordStorage<Map<String, Object>>> createStorage) {
        return new DataReceiverBuilder(createStorage, DataReceiverBuilder::createDefaultTypeMap, (storageProducer, typeMaps) -> {
            return new NmeGeneralDataReceiver(storageProducer, typeMaps);
        });
    }

    /**
     * createTypeMap supplies the starting map for an entity name. addReceivedColumn uses it for a
     * new entity, and putTypeMap uses it to supply defaults.
     */
    public static DataReceiverBuilder builder(Function<Map<String, EntityColumnType>, INmeRecordStorage<Map<String, Object>>> createStorage, Function<String, Map<String, EntityColumnType>> createTypeMap) {
        return new DataReceiverBuilder(createStorage, createTypeMap, (storageProducer, typeMaps) -> {
            return new NmeGeneralDataReceiver(storageProducer, typeMaps);
        });
    }

    public static class DataReceiverBuilder {
        private final Function<Map<String, EntityColumnType>, INmeRecordStorage<Map<String, Object>>> createStorage;
        private final Map<String, Map<String, EntityColumnType>> typeMaps = new CaseInsensitiveKeyMap();
        private final Function<String, Map<String, EntityColumnType>> createTypeMap;
        private final BiFunction<Function<Map<String, EntityColumnType>, INmeRecordStorage<Map<String, Object>>>, Map<String, Map<String, EntityColumnType>>, NmeGeneralDataReceiver> receiverProducer;

        protected DataReceiverBuilder(Function<Map<String, EntityColumnType>, INmeRecordStorage<Map<String, Object>>> createStorage, Function<String, Map<String, EntityColumnType>> createTypeMap, BiFunction<Function<Map<String, EntityColumnType>, INmeRecordStorage<Map<String, Object>>>, Map<String, Map<String, EntityColumnType>>, NmeGeneralDataReceiver> receiverProducer) {
            this.createTypeMap = createTypeMap;
            this.createStorage = createStorage;
            this.receiverProducer = receiverProducer;
        }

        // Registers the type map, completed with the default columns it does not define
        public DataReceiverBuilder putTypeMap(String name, Map<String, EntityColumnType> typeMap) {
            // The caller's map is changed in place: defaults are added only for keys it lacks, so
            // its own entries win. That same map object is then stored, replacing any earlier map
            // for the name.
            Map<String, EntityColumnType> defaultMap = this.createTypeMap.apply(name);
            defaultMap.forEach((key, value) -> {
                typeMap.putIfAbsent(key, value);
            });
            this.typeMaps.put(name, typeMap);
            return this;
        }

        public DataReceiverBuilder addReceivedColumn(INmeEntityBase type, String columnName, EntityColumnType columnType) {
            // The first column of an entity creates its map through createTypeMap; later columns
            // reuse that map, and a repeated column name replaces the earlier type.
            Map<String, EntityColumnType> typeMap = this.typeMaps.computeIfAbsent(type.getName(), this.createTypeMap);
            typeMap.put(columnName, columnType);
            return this;
        }

        /**
         * Returns a new empty map on each call, so entities never share a type map.
         */
        protected static Map<String, EntityColumnType> createDefaultTypeMap(String entityTypeName) {
            return new HashMap<>();
        }

        /**
         * Each call hands over the builder's current type maps, and the receiver creates fresh
         * storages for every entity registered so far.
         */
        public NmeGeneralDataReceiver build() {
            return this.receiverProducer.apply(this.createStorage, this.typeMaps);
        }
    }
}
