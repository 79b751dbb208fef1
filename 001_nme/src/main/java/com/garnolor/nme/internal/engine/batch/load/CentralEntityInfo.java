package com.garnolor.nme.internal.engine.batch.load;

import com.garnolor.dqc.commons.serialize.SerializerFactory;
import com.garnolor.dqc.commons.shareddata.IDisposableHandler;
import com.garnolor.dqc.commons.util.ListMap;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.batch.INmeHasher;
import com.garnolor.nme.core.model.batch.INmeRecordStorage;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Holder of all the necessary data for processing dependent entities of a central type
 *
 */
public class CentralEntityInfo implements IDisposableHandler {

	/**
	 * Attribute names of the tuple stored per key; CentralRecordInfo reads them back by the same
	 * names.
	 */
	private static final String ATT_ACTIVE = "active";
	private static final String ATT_SOURCE_TIMESTAMP = "source_timestamp";

	private INmeHasher<Object, Map<String, Object>> hasher;
	private INmeRecordStorage<Object> keyStorage;
	private INmeRecordStorage<Date> sourceTimestampStorage;

	/**
	 * Create an info instance
	 * @param trans Transaction to use 
	 * @param keyColumnType Type of the entity key column
	 * @throws NmeException On storage initialization failure
	 */
	public CentralEntityInfo(INmeBatchTransaction trans, EntityColumnType keyColumnType) throws NmeException {
		Map<String, EntityColumnType> typeMap = new HashMap<>();
		typeMap.put(ATT_ACTIVE, EntityColumnType.BOOLEAN);
		typeMap.put(ATT_SOURCE_TIMESTAMP, EntityColumnType.DATETIME);
		// The hasher maps a key to the active flag and source timestamp for lookups by dependent
		// entities.
		this.hasher = trans.createGenericHasher(keyColumnType, typeMap);

		// Keys and timestamps are also kept in two storages, in the same order of adding, so their
		// readers can be walked in step.
		this.keyStorage = trans.createGenericStorage(keyColumnType.getSerializer());
		this.sourceTimestampStorage = trans.createGenericStorage(SerializerFactory.getSerializer(Date.class));
	}

	/**
	 * Each resource is nulled after disposal, so calling dispose twice is harmless.
	 */
	@Override
	public void dispose() throws NmeException {
		if (hasher != null) {
			hasher.dispose();
			hasher = null;
		}
		if (keyStorage != null) {
			keyStorage.dispose();
			keyStorage = null;
		}
		if (sourceTimestampStorage != null) {
			sourceTimestampStorage.dispose();
			sourceTimestampStorage = null;
		}
	}

	/**
	 * Add an item to the data holder
	 * @param key The item key
	 * @param active Active flag
	 * @param sourceTimestamp Record source timestamp value
	 * @throws NmeException On storage failure
	 */
	public void add(Object key, boolean active, Date sourceTimestamp) throws NmeException {
		// A key added twice gets two tuples; getInfo returns only the first.
		Map<String, Object> m = new ListMap<String, Object>();
		m.put(ATT_ACTIVE, active);
		m.put(ATT_SOURCE_TIMESTAMP, sourceTimestamp);
		// Both storages get exactly one entry per call, which keeps position n of the key reader
		// aligned with position n of the timestamp reader.
		this.hasher.addTuple(key, m);
		keyStorage.addRecord(key);
		sourceTimestampStorage.addRecord(sourceTimestamp);
	}

	/**
	 * Get information about the record
	 * @param key Key value to lookup
	 * @return Central record information or null if not found
	 * @throws NmeException On lookup failure
	 */
	public CentralRecordInfo getInfo(Object key) throws NmeException {
		Map<String, Object> item = hasher.getFirst(key);
		if (item == null) {
			return null;
		}
		return new CentralRecordInfo(item);
	}

	/**
	 * Create a reader for reading all the added keys 
	 * @return An iterable object
	 * @throws NmeException On failure
	 */
	public Iterable<Object> openKeyReader() throws NmeException {
		return keyStorage.createReader();
	}

	/**
	 * Create a reader for reading all source timestamp values for the keys
	 * @return An iterable object
	 * @throws NmeException On failure
	 */
	public Iterable<Date> openSourceTimestampReader() throws NmeException {
		return sourceTimestampStorage.createReader();
	}

	/**
	 * Helper class holding central record properties
	 *
	 */
	public static class CentralRecordInfo {

		private final Boolean active;
		private final Date sourceTimestamp;

		/**
		 * Create an info object
		 * @param item Record data read from the hasher
		 */
		public CentralRecordInfo(Map<String, Object> item) {
			// Either value may be null if the tuple was stored with a null timestamp; the cast
			// fails only on a value of another type.
			this.active = (Boolean)item.get(ATT_ACTIVE);
			this.sourceTimestamp = (Date)item.get(ATT_SOURCE_TIMESTAMP);
		}

		public Boolean getActive() {
			return active;
		}

		public Date getSourceTimestamp() {
			return sourceTimestamp;
		}

	}

}
