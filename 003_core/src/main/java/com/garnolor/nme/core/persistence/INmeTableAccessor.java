/*
 * Access to one table inside a transaction. It counts and finds records matching search
 * parameters, returns pages by offset and limit, and streams results as disposable iterables sized
 * by an ExpectedDataSize hint, optionally left-joined with a second select. It also builds IN-list
 * helpers keyed by a primary key column and reusable SQL selects. Records are written with
 * upsertRecord and deleteRecord, and flushChanges is called as a separate step.
 */
package com.garnolor.nme.core.persistence;

import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.batch.INmeOrderedInList;
import com.garnolor.nme.core.model.batch.INmeSqlSelect;
import com.garnolor.nme.core.model.batch.INmeUnorderedInList;

import java.util.Collection;
import java.util.Map;

public interface INmeTableAccessor {

	long count(NmeSearchParameters params, boolean applyLimit) throws NmeException;

	INmeTableRecord findFirst(NmeSearchParameters params) throws NmeException;

	Collection<INmeTableRecord> findList(NmeSearchParameters params, long offset, int limit, NmeOrderDefinition order) throws NmeException;

	INmeDisposableIterable<INmeTableRecord> find(NmeSearchParameters params, ExpectedDataSize expectedDataSize)
		throws NmeException;

	INmeDisposableIterable<INmeTableRecord> find(NmeSearchParameters params, Collection<String> selectedColumns, ExpectedDataSize expectedDataSize, NmeOrderDefinition order)
			throws NmeException;

	/**
	 * Delegates to the four-argument find with a null order, so every implementation of that
	 * method must accept null for the order.
	 */
	default INmeDisposableIterable<INmeTableRecord> find(NmeSearchParameters params, Collection<String> columns, ExpectedDataSize expectedDataSize)
			throws NmeException {
		return find(params, columns, expectedDataSize, null);
	}

	Collection<INmeTableRecord> findListLeftJoin(NmeSearchParameters params, long offset, int limit, NmeOrderDefinition order, INmeSqlSelect leftJoinSelect) throws NmeException;

	/**
	 * Delegates to the five-argument findLeftJoin with a null order, in the same way as the
	 * shorter find.
	 */
	default INmeDisposableIterable<INmeTableRecord> findLeftJoin(NmeSearchParameters params, Collection<String> selectedColumns,
										ExpectedDataSize dataSize, INmeSqlSelect leftJoin) throws NmeException {
		return findLeftJoin(params, selectedColumns, dataSize, leftJoin, null);
	}

	INmeDisposableIterable<INmeTableRecord> findLeftJoin(NmeSearchParameters params, Collection<String> selectedColumns,
			ExpectedDataSize dataSize, INmeSqlSelect leftJoin, NmeOrderDefinition order) throws NmeException;

	/**
	 * The ordered variant takes a select of all values in addition to the base parameters. The two
	 * unordered variants differ in their output: whole records, or maps that hold only the
	 * requested output columns.
	 */
	INmeOrderedInList<INmeTableRecord> createOrderedInList(String primaryKeyColumn,
			Map<String, Object> baseParams,
			INmeSqlSelect allValues) throws NmeException;

	INmeUnorderedInList<INmeTableRecord> createUnorderedInList(String primaryKeyColumn, Map<String, Object> baseParams)
			throws NmeException;

	INmeUnorderedInList<Map<String, Object>> createUnorderedInList(String primaryKeyColumn, Map<String, Object> baseParams,
			Collection<String> outputColumns)
			throws NmeException;


	/**
	 * This is the only abstract method here that declares no checked exception.
	 */
	INmeSqlSelect createSqlSelect(NmeSearchParameters params, Collection<String> columns,
			ExpectedDataSize expectedDataSize);

	/**
	 * Both write methods take the xid as an object separate from the record id.
	 */
	void upsertRecord(Object xid, Object id, Map<String, Object> values) throws NmeException;

	void deleteRecord(Object xid, Object id) throws NmeException;

	void flushChanges() throws NmeException;
}
