/*
 * Read-only counterpart of MduPersistence. It reuses the base bindings and fetchers, never runs in
 * no-match mode, reports 0 for every record and group ID, and drops key updates.
 */
package com.garnolor.nme.dqc.mdu;

import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.nme.core.model.INmeInstanceEntity;

import java.util.Map;

/** A simplified persistence class which does not support updates of data.
 */
public class MduROPersistence extends MduPersistenceBase<MduROAccessor> {
	
	public MduROPersistence(INmeInstanceEntity type, MduROAccessor acc, IRecordFormat fmt, 
			Map<String, RuntimeDataType> reqCols, String name) {
		super(type, acc, fmt, reqCols, name);
	}

	public boolean isNoMatchMode() {
		return false;
	}

	@Override
	public long getId(IRecord ir) {
		return 0;
	}

	public long getNextGroupId() {
		return 0;
	}

	public void addUpdateKeys(Long id, String... keys) {
		// nothing
	}
}
