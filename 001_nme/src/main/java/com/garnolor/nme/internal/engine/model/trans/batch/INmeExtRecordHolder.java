/*
 * Extends a record holder with disposal and with a query over active record ids.
 * AbstractNmeUnorderedRecordInList uses that query to drop records whose ids it contains.
 */
package com.garnolor.nme.internal.engine.model.trans.batch;

import com.garnolor.dqc.commons.shareddata.IDisposableHandler;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.batch.INmeIdSet.INmeIdSetQuery;
import com.garnolor.nme.core.model.batch.INmeRecordHolder;

public interface INmeExtRecordHolder<T> extends INmeRecordHolder<T>, IDisposableHandler {
	
	INmeIdSetQuery<Long> getActiveIdList() throws NmeException;
	
	@Override
	void dispose() throws NmeException;

}
