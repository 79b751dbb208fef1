package com.garnolor.nme.internal.engine.batch;

import com.garnolor.dqc.commons.util.CaseInsensitiveKeyMap;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.NmeExecutionException;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeInstanceModel;
import com.garnolor.nme.core.model.INmeOriginId;
import com.garnolor.nme.core.model.INmeSourceSystem;
import com.garnolor.nme.core.model.batch.INmeRecordStorage;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/** Data receiver for instance entity records, checking the record identity before a record is added */
public class NmeInstanceDataReceiver extends NmeGeneralDataReceiver {

	static final private String XCOL_SOURCE_ID = "source_id";
	static final public String XCOL_ORIGIN_ID = "origin";
	static final public String XCOL_CHANGE_TYPE = "change_type";
	static final public String XCOL_SOURCE_TIMESTAMP = "source_timestamp";

	private final Map<String, INmeInstanceEntity> entities;
	private final INmeSourceSystem sourceSystem;

	/**
	 * Create a new data receiver for multiple entity types
	 * 
	 * @param createStorage
	 *            record storage factory, NOT NULL
	 * @param typeMaps
	 *            NOT NULL
	 * @param sourceSystem
	 *            source system whereto the records should be checked to originate / be ascribable, or null if any (for importing data from any system)
	 * @param entities
	 *            NOT NULL
	 */
	public NmeInstanceDataReceiver(Function<Map<String, EntityColumnType>, INmeRecordStorage<Map<String, Object>>> createStorage, Map<String, Map<String, EntityColumnType>> typeMaps, INmeSourceSystem sourceSystem,
			Map<String, INmeInstanceEntity> entities) {
		super(createStorage, typeMaps);
		this.sourceSystem = sourceSystem;
		// Entity lookup ignores the case of the name, so a record tagged with a differently cased
		// entity name still finds its entity.
		this.entities = new CaseInsensitiveKeyMap(entities);
	}

	/** Check for source_id, origin, and optionally for source system */
	@Override
	protected void checkRecordBeforeAdd(String entityName, Map<String, Object> recordData) throws NmeException {
		// The entity is expected to exist for every name the receiver is fed; an unknown name
		// gives null here and fails at the origin lookup below.
		INmeInstanceEntity entity = entities.get(entityName);
		String srcId = (String) recordData.get(XCOL_SOURCE_ID);
		String originName = (String) recordData.get(XCOL_ORIGIN_ID);
		// Both identity parts are required: a record with either source_id or origin missing is
		// rejected before any origin check.
		if (srcId == null || originName == null) {
			throw new NmeExecutionException("Missing identity on loaded " + entityName + " record: source_id = '" + srcId + "', origin = '" + originName + "'");
		}
		INmeOriginId origin = entity.getOriginIdByName(originName);
		if (origin == null) {
			throw new NmeExecutionException("Origin ''" + originName + "'' is not valid for " + entity.getName() + " entity.");
		}
		// Systems are compared by reference, so the check passes only when the origin points to
		// the very same system object; a null sourceSystem skips the check and accepts any system.
		if ((sourceSystem != null) && (origin.getSystem() != sourceSystem)) {
			throw new NmeExecutionException("Record (source_id = '" + srcId + "', origin = '" + originName + ") from system " + origin.getSystem().getName() + " detected in a load operation for system "
					+ (sourceSystem.getName()));
		}
	}

	/** Create the type map of the fields added to the internal storage of an entity */
	protected static Map<String, EntityColumnType> createTypeMap(String entityTypeName) {
		// Every entity gets the same four identity and change columns, whatever entityTypeName is
		// passed.
		Map<String, EntityColumnType> typeMap = new HashMap<>();
		typeMap.put(XCOL_ORIGIN_ID, EntityColumnType.STRING);
		typeMap.put(XCOL_CHANGE_TYPE, EntityColumnType.STRING);
		typeMap.put(XCOL_SOURCE_TIMESTAMP, EntityColumnType.DATETIME);
		typeMap.put(XCOL_SOURCE_ID, EntityColumnType.STRING);
		return typeMap;
	}

	/**
	 * @param createStorage
	 *            factory for temporary data storages
	 * @param instanceTypes
	 *            list of instance types for which the receiver should be created
	 * @return a data receiver builder for the given instance types / model. It manages also storage for the given entities.
	 * @throws NmeException
	 *             if some instance type is not known
	 */
	public static DataReceiverBuilder builder(Function<Map<String, EntityColumnType>, INmeRecordStorage<Map<String, Object>>> createStorage, Collection<INmeInstanceEntity> instanceTypes) throws NmeException {
		return builder(createStorage, instanceTypes, null);
	}

	/**
	 * @param createStorage
	 *            factory for temporary data storages
	 * @param model
	 *            instance model which entities should be managed by the receiver to be created
	 * @return a data receiver builder for the given instance model. It manages also storage for the given entities.
	 * @throws NmeException
	 *             if some instance type is not known
	 */
	public static DataReceiverBuilder builder(Function<Map<String, EntityColumnType>, INmeRecordStorage<Map<String, Object>>> createStorage, INmeInstanceModel model) throws NmeException {
		return builder(createStorage, model, null);
	}

	/**
	 * @param createStorage
	 *            factory for temporary data storages
	 * @param model
	 *            instance model which entities should be managed by the receiver to be created
	 * @param sourceSystem
	 *            source system whereto the records should be checked to originate / be ascribable, or null if any (for importing data from any system)
	 * @return a data receiver builder for the given instance model. It manages also storage for the given entities.
	 * @throws NmeException
	 *             if some instance type is not known
	 */
	public static DataReceiverBuilder builder(Function<Map<String, EntityColumnType>, INmeRecordStorage<Map<String, Object>>> createStorage, INmeInstanceModel model, INmeSourceSystem sourceSystem)
			throws NmeException {
		return builder(createStorage, model.getEntities(), sourceSystem);
	}

	/**
	 * @param createStorage
	 *            factory for temporary data storages
	 * @param instanceTypes
	 *            list of instance types for which the receiver should be created
	 * @param sourceSystem
	 *            source system whereto the records should be checked to originate / be ascribable, or null if any (for importing data from any system)
	 * @return a data receiver builder for the given instance types / model. It manages also storage for the given entities.
	 * @throws NmeException
	 *             if some instance type is not known
	 */
	public static DataReceiverBuilder builder(Function<Map<String, EntityColumnType>, INmeRecordStorage<Map<String, Object>>> createStorage, Collection<INmeInstanceEntity> instanceTypes, INmeSourceSystem sourceSystem)
			throws NmeException {
		// Entities are keyed by their name; two instance types with the same name make
		// Collectors.toMap throw IllegalStateException.
		Map<String, INmeInstanceEntity> entities = instanceTypes.stream().collect(Collectors.toMap(item -> item.getName(), item -> item));
		// Each receiver built by this builder shares the same entity map and source system
		// captured here.
		DataReceiverBuilder builder = new DataReceiverBuilder(createStorage, NmeInstanceDataReceiver::createTypeMap, (tran, typeMaps) -> new NmeInstanceDataReceiver(tran, typeMaps, sourceSystem, entities));
		return fillBuilder(builder, instanceTypes);
	}

}
