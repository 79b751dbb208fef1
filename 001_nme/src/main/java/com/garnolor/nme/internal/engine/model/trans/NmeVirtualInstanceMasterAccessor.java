package com.garnolor.nme.internal.engine.model.trans;

import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeOriginId;
import com.garnolor.nme.core.model.SearchScope;
import com.garnolor.nme.core.model.batch.INmeUnorderedInList;
import com.garnolor.nme.core.model.trans.INmeInstanceAccessor;
import com.garnolor.nme.core.model.trans.INmeInstanceRecord;
import com.garnolor.nme.core.model.trans.INmeMasterAccessor;
import com.garnolor.nme.core.model.trans.INmeMasterRecord;
import com.garnolor.nme.core.model.trans.INmeMutableMasterRecord;
import com.garnolor.nme.core.persistence.NmeOrderDefinition;
import com.garnolor.nme.core.persistence.NmeSearchParameters;
import com.garnolor.nme.internal.engine.model.NmeVirtualInstanceMasterEntity;
import com.garnolor.nme.util.NmeSearch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * Implementation of the {@link INmeMasterAccessor} for virtual instances.
 *
 */
public class NmeVirtualInstanceMasterAccessor implements INmeMasterAccessor {

	/** Instance accessor. */
	private final INmeInstanceAccessor instAcc;

	/** Entity linked to this accessor. */
	private final NmeVirtualInstanceMasterEntity entity;

	/** Online transaction. */
	private final NmeOnlineTransaction trans;

	/**
	 * Constructor.
	 *
	 * @param tableAcc
	 *            instance accessor
	 * @param entity
	 *            entity linked to this accessor
	 * @param trans
	 *            transaction
	 */
	public NmeVirtualInstanceMasterAccessor(INmeInstanceAccessor tableAcc, NmeVirtualInstanceMasterEntity entity,
			NmeOnlineTransaction trans) {
		this.instAcc = tableAcc;
		this.entity = entity;
		this.trans = trans;
	}

	/**
	 * @see com.garnolor.nme.core.model.trans.INmeMasterAccessor#findRecordsIncludingOverrides(com.garnolor.nme.core.persistence.NmeSearchParameters, long, int, com.garnolor.nme.core.persistence.NmeOrderDefinition)
	 */
	@Override
	public Collection<INmeMasterRecord> findRecordsIncludingOverrides(NmeSearchParameters search, long offset, int count, NmeOrderDefinition orderBy)
			throws NmeException {
		// virtual instances do not support overrides
		return wrapList(instAcc.findRecordsIncludingOverrides(search, offset, count, orderBy));
	}

	/**
	 * @see com.garnolor.nme.core.model.trans.INmeMasterAccessor#find(com.garnolor.nme.core.persistence.NmeSearchParameters, java.util.Collection, com.garnolor.nme.core.persistence.NmeOrderDefinition)
	 */
	@Override
	public INmeDisposableIterable<INmeMasterRecord> find(NmeSearchParameters search, Collection<String> columns, NmeOrderDefinition orderBy)
			throws NmeException {
		// note the master records are not current (the ones without overrides)
		INmeDisposableIterable<INmeInstanceRecord> instanceRecords = instAcc.find(search, columns, orderBy);
		// The returned iterable wraps each instance record lazily as it is iterated; disposing it
		// is left to the caller through the convertor.
		return new FindResultConvertor<>(instanceRecords, this::wrap);
	}

	/**
	 * @see com.garnolor.nme.core.model.trans.INmeMasterAccessor#findMasterRecords(com.garnolor.nme.core.persistence.NmeSearchParameters, long, int)
	 */
	@Override
	public Collection<INmeMasterRecord> findMasterRecords(NmeSearchParameters search, long offset, int count) throws NmeException {
		// note the master records are not current (the ones without overrides)
		return wrapList(instAcc.findInstanceRecords(search, offset, count));
	}

	/**
	 * @see com.garnolor.nme.core.model.trans.INmeMasterAccessor#findMasterRecords(com.garnolor.nme.core.persistence.NmeSearchParameters, long, int, com.garnolor.nme.core.persistence.NmeOrderDefinition)
	 */
	@Override
	public Collection<INmeMasterRecord> findMasterRecords(NmeSearchParameters search, long offset, int count, NmeOrderDefinition orderBy) throws NmeException {
		// note the master records are not current (the ones without overrides)
		return wrapList(instAcc.findInstanceRecords(search, offset, count, orderBy));
	}

	/**
	 * Wraps {@link INmeInstanceRecord} collection to a {@link INmeMasterRecord} collection.
	 * Note the master records are not current (the ones without overrides).
	 *
	 * @param rows
	 *            {@link INmeInstanceRecord} collection of instances
	 * @return {@link INmeMasterRecord} collection of wrapped instances
	 */
	private Collection<INmeMasterRecord> wrapList(Collection<INmeInstanceRecord> rows) {
		// Builds a new list rather than a view, so the result is detached from the instance
		// accessor's collection and keeps its iteration order.
		Collection<INmeMasterRecord> ret = new ArrayList<>();
		for (INmeInstanceRecord row : rows) {
			// A null row in the input becomes a null entry here, because wrap passes null through.
			ret.add(wrap(row));
		}
		return ret;
	}

	/**
	 * @see com.garnolor.nme.core.model.trans.INmeMasterAccessor#count(com.garnolor.nme.core.persistence.NmeSearchParameters, boolean)
	 */
	@Override
	public long count(NmeSearchParameters search, boolean exact) throws NmeException {
		// Counts instance rows directly; with no overrides, the count equals the number of wrapped
		// master records.
		return instAcc.count(search, exact);
	}

	/**
	 * @see com.garnolor.nme.core.model.trans.INmeMasterAccessor#findFirst(com.garnolor.nme.core.persistence.NmeSearchParameters)
	 */
	@Override
	public INmeMasterRecord findFirst(NmeSearchParameters search) throws NmeException {
		// Delegates with loadOverrides false, so this overload never throws the
		// unsupported-overrides exception.
		return findFirst(search, false);
	}

	/**
	 * @see com.garnolor.nme.core.model.trans.INmeMasterAccessor#findFirst(com.garnolor.nme.core.persistence.NmeSearchParameters, boolean)
	 */
	@Override
	public INmeMasterRecord findFirst(NmeSearchParameters search, boolean loadOverrides) throws NmeException {
		// note the master records are not current (the ones without overrides)
		if (loadOverrides) {
			// Overrides are never loaded for virtual instances, so asking for them fails fast
			// instead of silently returning records without overrides.
			throw new UnsupportedOperationException("Virtual instances - loading overrides is not implemented yet.");
		}
		// A missing record yields null, because wrap maps null to null.
		return wrap(instAcc.findFirst(search));
	}

	/**
	 * Wrapps {@link INmeInstanceRecord} into {@link INmeMasterRecord}.
	 *
	 * @param rec
	 *            instance record to be wrapped
	 * @return a wrapped {@link INmeInstanceRecord} record
	 */
	private NmeVirtualInstanceMasterRecord wrap(INmeInstanceRecord rec) {
		// Null passes through so that callers such as findFirst can return null for "not found".
		if (rec == null) {
			return null;
		}
		// Each call creates a new wrapper, so two wraps of the same row are distinct objects bound
		// to this accessor's entity and transaction.
		return new NmeVirtualInstanceMasterRecord(rec, entity, trans);
	}

	/**
	 * @see com.garnolor.nme.core.model.trans.INmeMasterAccessor#getMasterForSourceId(com.garnolor.nme.core.model.INmeOriginId, java.lang.String)
	 */
	@Override
	public INmeMasterRecord getMasterForSourceId(INmeOriginId origin, String sourceId) throws NmeException {
		// note the master records are not current (the ones without overrides)
		INmeInstanceRecord inst = instAcc.findFirst(NmeSearch.bySourceId(origin, sourceId));
		// wrap already returns null for null, so this check only makes the "not found" case
		// explicit.
		if (inst == null) {
			return null;
		}
		return wrap(inst);
	}

	/**
	 * @see com.garnolor.nme.core.model.trans.INmeMasterAccessor#createUnorderedInList(java.lang.String, com.garnolor.nme.core.model.SearchScope, java.util.Collection)
	 */
	@Override
	public INmeUnorderedInList<Map<String, Object>> createUnorderedInList(String columnName, SearchScope searchScope, Collection<String> outputColumns)
			throws NmeException {
		// Map results carry no record type, so they are returned unwrapped from the instance
		// accessor.
		return instAcc.createUnorderedInList(columnName, searchScope, outputColumns);
	}

	/**
	 * @see com.garnolor.nme.core.model.INmeTableAccessorBase#createUnorderedInList(java.lang.String, com.garnolor.nme.core.model.SearchScope)
	 */
	@Override
	public INmeUnorderedInList<INmeMasterRecord> createUnorderedInList(String columnName, SearchScope searchScope) throws NmeException {
		// note the master records are not current (the ones without overrides)
		INmeUnorderedInList<INmeInstanceRecord> inList = instAcc.createUnorderedInList(columnName, searchScope);
		// The in-list is registered with the transaction's disposable holder, so it is released
		// along with the transaction.
		return NmeUnorderedRecordInList.create(this::wrap, inList, trans.getDisposableHolder());
	}

	/**
	 * Temporary records are not supported for virtual instance tables.
	 *
	 * @return never returns
	 */
	public Collection<INmeMutableMasterRecord> getTemporaryRecords() {
		// Virtual instance tables are read-only through this accessor; every temporary-record
		// operation throws.
		throw new UnsupportedOperationException("cannot create mutable records of virtual instance tables");
	}

	/**
	 * @see INmeMasterAccessor#createTemporaryRecord()
	 */
	@Override
	public INmeMutableMasterRecord createTemporaryRecord() {
		throw new UnsupportedOperationException("cannot create mutable records of virtual instance tables");
	}

	/**
	 * @see INmeMasterAccessor#clearTemporaryRecords()
	 */
	@Override
	public void clearTemporaryRecords() {
		// Even clearing throws, so callers must not call it unconditionally on every accessor.
		throw new UnsupportedOperationException("cannot create mutable records of virtual instance tables");
	}

}
