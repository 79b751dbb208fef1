/*
 * Reads rows of one master table through a table accessor and wraps them as
 * NmePersistentMasterRecord objects bound to the owning online transaction. When the entity has an
 * override table, listing can left-join it and findFirst can load the override row by id, so
 * records can report original values. Lookup by source id goes through the transaction's instance
 * accessor for the corresponding instance entity. Unordered in-lists register with the
 * transaction's disposable holder. Temporary records take ids from the transaction's shared
 * sequence and stay in this accessor until cleared.
 */
package com.garnolor.nme.internal.engine.model.trans;

import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeOriginId;
import com.garnolor.nme.core.model.SearchScope;
import com.garnolor.nme.core.model.batch.INmeSqlSelect;
import com.garnolor.nme.core.model.batch.INmeUnorderedInList;
import com.garnolor.nme.core.model.trans.INmeInstanceAccessor;
import com.garnolor.nme.core.model.trans.INmeInstanceRecord;
import com.garnolor.nme.core.model.trans.INmeMasterAccessor;
import com.garnolor.nme.core.model.trans.INmeMasterRecord;
import com.garnolor.nme.core.model.trans.INmeMutableMasterRecord;
import com.garnolor.nme.core.persistence.ExpectedDataSize;
import com.garnolor.nme.core.persistence.INmeTableAccessor;
import com.garnolor.nme.core.persistence.INmeTableRecord;
import com.garnolor.nme.core.persistence.NmeOrderDefinition;
import com.garnolor.nme.core.persistence.NmeSearchParameters;
import com.garnolor.nme.internal.engine.model.NmePersistentMasterEntity;
import com.garnolor.nme.util.NmeSearch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Accessor to one master table for one transaction.
 *
 */
public class NmePersistentMasterAccessor implements INmeMasterAccessor {

    private final INmeTableAccessor tableAcc;
    private final NmePersistentMasterEntity entity;
    private final NmeOnlineTransaction trans;

    /**
     * Temporary records created here. They stay until clearTemporaryRecords, which the transaction
     * calls on every cached master accessor.
     */
    private final List<INmeMutableMasterRecord> tempRecords = new ArrayList<>();

    public NmePersistentMasterAccessor(INmeTableAccessor tableAcc, NmePersistentMasterEntity entity, NmeOnlineTransaction trans) {
        this.tableAcc = tableAcc;
        this.entity = entity;
        this.trans = trans;
    }

    @Override
    public Collection<INmeMasterRecord> findRecordsIncludingOverrides(NmeSearchParameters search, long offset, int count, NmeOrderDefinition orderBy) throws NmeException {
        Collection<INmeTableRecord> records = getTableRecords(NmeSearch.appendExisting(search), offset, count, orderBy);
        // A joined row is used as the override only when exactly one joined record is present;
        // with zero or several joined records, the master record is built without overrides.
        return records.stream()
                .map(record -> new NmePersistentMasterRecord(
                        record,
                        record.getJoinedRecords().length == 1 ? record.getJoinedRecords()[0] : null,
                        entity,
                        trans)
                )
                .collect(Collectors.toList());
    }

    private Collection<INmeTableRecord> getTableRecords(NmeSearchParameters search, long offset, int count, NmeOrderDefinition orderBy) throws NmeException {
        // With an override table, the override select is built with no search parameters and a
        // small expected size and is left-joined to the master query; otherwise a plain list query
        // runs.
        if (entity.getOverridable().table()) {
            INmeTableAccessor overrideAcc = trans.getPersistenceTransaction().getTableAccessor(entity.getOverrideTable());
            INmeSqlSelect overrideSelect = overrideAcc.createSqlSelect(NmeSearchParameters.NO_PARAMS, null, ExpectedDataSize.SMALL);
            return tableAcc.findListLeftJoin(search, offset, count, orderBy, overrideSelect);
        } else {
            return tableAcc.findList(search, offset, count, orderBy);
        }
    }

    @Override
    public INmeDisposableIterable<INmeMasterRecord> find(NmeSearchParameters search, Collection<String> columns, NmeOrderDefinition orderBy) throws NmeException {
        // The order column is checked against the entity before any query runs, and an unknown
        // column raises IllegalArgumentException.
        if (orderBy != null && entity.getColumnByName(orderBy.getColumnName()) == null) {
            throw new IllegalArgumentException("Column " + orderBy.getColumnName() + " not found on " + entity.getName() + " instance");
        }
        INmeDisposableIterable<INmeTableRecord> records = tableAcc.find(NmeSearch.appendExisting(search), columns, ExpectedDataSize.LARGE, orderBy);
        // Rows are converted to master records as the result is iterated; these records carry no
        // override row.
        return new FindResultConvertor<>(records, r -> new NmePersistentMasterRecord(r, entity, trans));
    }

    @Override
    public long count(NmeSearchParameters search, boolean exact) throws NmeException {
        // Unlike the find methods, this passes the search on without NmeSearch.appendExisting.
        return tableAcc.count(search, exact);
    }

    @Override
    public INmeMasterRecord findFirst(NmeSearchParameters search) throws NmeException {
        // Defaults to not loading overrides.
        return findFirst(search, false);
    }

    @Override
    public INmeMasterRecord findFirst(NmeSearchParameters search, boolean loadOverrides) throws NmeException {
        INmeTableRecord tableRecord = tableAcc.findFirst(NmeSearch.appendExisting(search));
        if (tableRecord == null) {
            return null;
        }

        // The override row is looked up by the master row's id. If none is found, the record gets
        // a null override row and its getOverride returns null.
        if (entity.getOverridable().table() && loadOverrides) {
            INmeTableAccessor overrideAcc = trans.getPersistenceTransaction().getTableAccessor(entity.getOverrideTable());
            INmeTableRecord override = overrideAcc.findFirst(NmeSearch.byId((Long) tableRecord.getValue("id")));
            return new NmePersistentMasterRecord(tableRecord, override, entity, trans);
        } else {
            return new NmePersistentMasterRecord(tableRecord, entity, trans);
        }
    }

    @Override
    public Collection<INmeMasterRecord> findMasterRecords(NmeSearchParameters search, long offset, int count) throws NmeException {
        return findMasterRecords(search, offset, count, null);
    }

    @Override
    public Collection<INmeMasterRecord> findMasterRecords(NmeSearchParameters search, long offset, int count, NmeOrderDefinition orderBy)
            throws NmeException {
        if (orderBy != null && entity.getColumnByName(orderBy.getColumnName()) == null) {
            throw new IllegalArgumentException(
                    "Column " + orderBy.getColumnName() + " not found on " + entity.getView().getName() + " " + entity.getName());
        }
        // The listed records are built without override rows.
        return wrapList(tableAcc.findList(NmeSearch.appendExisting(search), offset, count, orderBy));
    }

    private Collection<INmeMasterRecord> wrapList(Collection<INmeTableRecord> rows) {
        Collection<INmeMasterRecord> ret = new ArrayList<>();
        for (INmeTableRecord row : rows) {
            ret.add(new NmePersistentMasterRecord(row, entity, trans));
        }
        return ret;
    }

    @Override
    public INmeMasterRecord getMasterForSourceId(INmeOriginId origin, String sourceId) throws NmeException {
        // Resolves the master in two steps: find the instance by origin and source id, then read
        // the instance's grouping column as the master id.
        INmeInstanceAccessor instAcc = trans.getInstanceAccessor(entity.getConsolidation().getCorrespondingInstanceEntity());
        INmeInstanceRecord inst = instAcc.findFirst(NmeSearch.bySourceId(origin, sourceId));

        if (inst != null) {
            Long masterId = (Long) inst.getValue(entity.getConsolidation().getGroupingColumn());
            // An instance without a master id is reported as an illegal state, not as "no master".
            if (masterId == null) {
                throw new IllegalStateException("Record " + inst + " does not have masterId defined");
            }
            // The master is loaded without overrides; an unknown source id gives null.
            return findFirst(NmeSearch.byId(masterId));
        } else {
            return null;
        }
    }

    @Override
    public INmeUnorderedInList<Map<String, Object>> createUnorderedInList(String columnName, SearchScope searchScope, Collection<String> outputColumns)
            throws NmeException {
        INmeUnorderedInList<Map<String, Object>> inL =
                tableAcc.createUnorderedInList(columnName, NmeSearch.bySearchScope(searchScope), outputColumns);
        // Rows pass through unchanged. Both in-list variants enlist in the transaction's holder,
        // so closing the transaction disposes any left undisposed.
        return NmeUnorderedRecordInList.create(rec -> rec, inL, trans.getDisposableHolder());
    }

    @Override
    public INmeUnorderedInList<INmeMasterRecord> createUnorderedInList(String columnName, SearchScope searchScope) throws NmeException {
        INmeUnorderedInList<INmeTableRecord> inL =
                tableAcc.createUnorderedInList(columnName, NmeSearch.bySearchScope(searchScope));
        return NmeUnorderedRecordInList.create(rec -> new NmePersistentMasterRecord(rec, entity, trans), inL, trans.getDisposableHolder());
    }

    /**
     * Returns the live list, so callers see later additions and clearing.
     */
    public Collection<INmeMutableMasterRecord> getTemporaryRecords() {
        return tempRecords;
    }

    @Override
    public INmeMutableMasterRecord createTemporaryRecord() throws NmeException {
        // Ids come from the transaction-wide sequence. For example, two calls here give -100 and
        // -101 if no other accessor has taken ids first.
        final long id = trans.nextTemporartyId();
        NmeMutableMasterRecord rec = new NmeMutableMasterRecord(entity, trans, id);
        tempRecords.add(rec);
        return rec;
    }

    @Override
    public void clearTemporaryRecords() {
        tempRecords.clear();
    }
}
