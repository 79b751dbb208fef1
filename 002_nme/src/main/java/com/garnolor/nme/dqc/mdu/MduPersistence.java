/*
 * Gives MduPersistenceBase what a batch transaction needs: new group IDs and key updates. The
 * constructor looks up the key index for the named matching set and chooses an ID source once.
 * getNextGroupId draws from that source, and addUpdateKeys passes keys to the accessor under the
 * stored index.
 */
package com.garnolor.nme.dqc.mdu;

import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.batch.INmeBatchMasterAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.batch.INmeBatchTransactionBase;
import com.garnolor.nme.core.persistence.INmeIdGenerator;

import java.util.Collection;
import java.util.Map;

/** Extends {@link MduPersistenceBase} to support batch operations. 
 * Enables creating ID generator using a transaction.*/
@SuppressWarnings("resource")
public class MduPersistence extends MduPersistenceBase<MduAccessor> {

	private final int keyIdx;
	private final boolean noMatchMode;
	private final INmeIdGenerator idGenerator;
	
	public MduPersistence(INmeBatchTransaction trans, INmeInstanceEntity type, MduAccessor acc, boolean noMatchMode, 
			IRecordFormat fmt, Map<String, RuntimeDataType> reqCols, String name) throws NmeException {
		super(type, acc, fmt, reqCols, name);
		// The index depends only on the matching-set name, so it is resolved once here and reused
		// by every addUpdateKeys call.
		keyIdx = acc.getKeyIndex(name);
		this.noMatchMode = noMatchMode;
		Collection<INmeMasterEntity> masterEntity = type.getMasterEntity(name);
		// When the entity has no master entity for this name, group IDs come from the
		// transaction's own nextId, reached through a cast to INmeBatchTransactionBase.
		if (masterEntity.isEmpty()) {
			idGenerator = ((INmeBatchTransactionBase)trans)::nextId;
		} else {
			// When several master entities are returned, only the first one from the iterator
			// supplies IDs.
			INmeBatchMasterAccessor masterAccessor = trans.getMasterAccessor(masterEntity.iterator().next());
			idGenerator = masterAccessor::nextId;
		}
	}
	
	public boolean isNoMatchMode() {
		return noMatchMode;
	}

	public long getNextGroupId() throws NmeException {
		return idGenerator.nextValue();
	}

	public void addUpdateKeys(Long id, String... keys) throws Exception {
		repoAcc.addUpdateKeys(keyIdx, id, keys);
	}

	/** @return the list of {@link com.garnolor.dqc.model.elements.data.ColumnInfo} names 
	 * as {@code Collection<String>}*/
	public Collection<String> getRequiredColumns() {
		return outCols;
	}
	
}
