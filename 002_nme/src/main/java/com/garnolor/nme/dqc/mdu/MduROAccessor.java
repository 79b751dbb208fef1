/*
 * Backs MduAccessorBase with a read-only online transaction. It provides a table accessor for the
 * entity's table and in-memory uniquers. Both list factories add an eng_existing=true filter, so
 * they return only rows marked as existing. Master lists query the master entity's table instead.
 */
package com.garnolor.nme.dqc.mdu;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.batch.INmeUniquer;
import com.garnolor.nme.core.model.batch.INmeUnorderedInList;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;
import com.garnolor.nme.core.persistence.INmeTableAccessor;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * An accessor based on read-only transaction
 */
public class MduROAccessor extends MduAccessorBase {

	private final INmeTableAccessor acc;
	
	public MduROAccessor(INmeOnlineTransaction tran, INmeInstanceEntity type) throws NmeException {
		super(tran.getPersistenceTransaction(), type);
		// ptran is set by the superclass constructor from the online transaction, so it can be
		// used here after super.
		acc = ptran.getTableAccessor(type.getTable());
	}

	@Override
	protected INmeUniquer<Long> createLongUniquer() {
		return new MyUniquer<>();
	}

	@Override
	protected INmeUniquer<String> createStringUniquer() {
		return new MyUniquer<>();
	}

	@Override
	protected INmeUnorderedInList<Map<String, Object>> createIdList(String columnName, Collection<String> outCols) 
	throws NmeException {
		Map<String, Object> search = new HashMap<String, Object>();
		// A fresh filter is built on every call and holds only the existence flag.
		search.put("eng_existing", Boolean.TRUE);
		return acc.createUnorderedInList(columnName, search, outCols);
	}
	
	@Override
	protected INmeUnorderedInList<Map<String, Object>> createMasterIdList(
			String columnName, Map<String, Object> search, Collection<String> outCols, INmeMasterEntity masterType) throws NmeException {
		// The caller's search map is copied before the flag is added, so it stays unchanged. A
		// null search is treated as empty.
		Map<String, Object> searchExisting = search != null ? new HashMap<>(search) : new HashMap<>();
		searchExisting.put("eng_existing", Boolean.TRUE);
		return ptran.getTableAccessor(masterType.getTable()).createUnorderedInList(columnName, searchExisting, outCols);
	}
	
	private static class MyUniquer<T> implements INmeUniquer<T> {

		/**
		 * A HashSet, so duplicate items collapse and iteration order is unspecified.
		 */
		private final Set<T> data = new HashSet<>();
		
		@Override
		public void addItem(T item) {
			data.add(item);
		}

		@Override
		public int getDistinctItemCount() {
			return data.size();
		}

		@Override
		public Iterable<T> getDistinctItems() {
			// Returns the live set, so a later reset or dispose also empties what a caller holds.
			return data;
		}

		@Override
		public void reset() {
			data.clear();
		}

		@Override
		public void dispose() {
			data.clear();
		}	
	}
}
