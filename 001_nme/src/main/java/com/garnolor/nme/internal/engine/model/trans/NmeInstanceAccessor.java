/*
 * Gives a transaction's view of one instance entity's table. Read methods query the table accessor
 * and wrap each row as an NmeInstanceRecord bound to the entity and transaction, sometimes paired
 * with a row from the entity's override table. The list queries return fully built collections.
 * find instead returns a lazy disposable iterable that converts rows only as they are iterated.
 * Temporary records are built in memory with IDs drawn from the transaction and stay in a list
 * owned by this accessor until it is cleared.
 */
package com.garnolor.nme.internal.engine.model.trans;

import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeOriginId;
import com.garnolor.nme.core.model.SearchScope;
import com.garnolor.nme.core.model.batch.INmeSqlSelect;
import com.garnolor.nme.core.model.batch.INmeUnorderedInList;
import com.garnolor.nme.core.model.trans.INmeInstanceAccessor;
import com.garnolor.nme.core.model.trans.INmeInstanceRecord;
import com.garnolor.nme.core.model.trans.INmeMutableInstanceRecord;
import com.garnolor.nme.core.persistence.ExpectedDataSize;
import com.garnolor.nme.core.persistence.INmeTableAccessor;
import com.garnolor.nme.core.persistence.INmeTableRecord;
import com.garnolor.nme.core.persistence.NmeOrderDefinition;
import com.garnolor.nme.core.persistence.NmeSearchParameters;
import com.garnolor.nme.util.NmeSearch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class NmeInstanceAccessor implements INmeInstanceAccessor {

    private final INmeTableAccessor tableAcc;
    private final INmeInstanceEntity entity;
    private final NmeOnlineTransaction trans;
    /**
     * Temporary records created through this accessor, kept in creation order. getTemporaryRecords
     * hands out this same list object, so clearing it also empties what callers already hold.
     */
    private final List<INmeMutableInstanceRecord> tempRecords = new ArrayList<>();

    public NmeInstanceAccessor(INmeTableAccessor tableAcc, INmeInstanceEntity entity, NmeOnlineTransaction trans) {
        this.tableAcc = tableAcc;
        this.entity = entity;
        this.trans = trans;
    }

    @Override
    public Collection<INmeInstanceRecord> findInstanceRecords(NmeSearchParameters search, long offset, int count) throws NmeException {
        return findInstanceRecords(search, offset, count, null);
    }


    @Override
    public Collection<INmeInstanceRecord> findInstanceRecords(NmeSearchParameters search, long offset, int count, NmeOrderDefinition orderBy) throws NmeException {
        // The order column is checked against the entity metadata before any query runs, so an
        // unknown column fails at once with IllegalArgumentException. A null orderBy skips the
        // check.
        if (orderBy != null && entity.getColumnByName(orderBy.getColumnName()) == null)
            throw new IllegalArgumentException("Column " + orderBy.getColumnName() + " not found on " + entity.getName() + " instance");

        // The search goes through NmeSearch.appendExisting before the query, and each returned row
        // is wrapped without override data.
        return wrapList(tableAcc.findList(NmeSearch.appendExisting(search), offset, count, orderBy));
    }

    @Override
    public Collection<INmeInstanceRecord> findRecordsIncludingOverrides(NmeSearchParameters search, long offset, int count, NmeOrderDefinition orderBy) throws NmeException {
        final Collection<INmeTableRecord> records = getTableRecords(search, offset, count, orderBy);
        // A row gets an override only when exactly one joined record came back. Zero joined
        // records (as from the plain findList branch) or more than one give a null override row.
        return records.stream()
                .map(record -> new NmeInstanceRecord(record, record.getJoinedRecords().length == 1 ?
                        record.getJoinedRecords()[0] : null, entity, trans))
                .collect(Collectors.toList());
    }

    private Collection<INmeTableRecord> getTableRecords(NmeSearchParameters search, long offset, int count, NmeOrderDefinition orderBy) throws NmeException {
        // For entities with an override table, the instance rows are left-joined to a select over
        // that table built with no search parameters, so each row can carry its override.
        // Otherwise a plain list query is used.
        if (entity.getOverridable().table()) {
            INmeTableAccessor overrideAcc = trans.getPersistenceTransaction().getTableAccessor(entity.getOverrideTable());
            INmeSqlSelect overrideSelect = overrideAcc.createSqlSelect(NmeSearchParameters.NO_PARAMS, null, ExpectedDataSize.SMALL);
            return tableAcc.findListLeftJoin(search, offset, count, orderBy, overrideSelect);
        }
        return  tableAcc.findList(search, offset, count, orderBy);
    }

    @Override
    public INmeDisposableIterable<INmeInstanceRecord> find(NmeSearchParameters search, Collection<String> columns, NmeOrderDefinition orderBy) throws NmeException {
        if (orderBy != null && entity.getColumnByName(orderBy.getColumnName()) == null)
            throw new IllegalArgumentException("Column " + orderBy.getColumnName() + " not found on " + entity.getName() + " instance");

        // Rows are fetched as a large disposable result and converted lazily by
        // FindResultConvertor. Disposing the returned iterable disposes these rows.
        INmeDisposableIterable<INmeTableRecord> records = tableAcc.find(NmeSearch.appendExisting(search), columns, ExpectedDataSize.LARGE, orderBy);
        return new FindResultConvertor<>(records, r -> new NmeInstanceRecord(r, entity, trans));
    }

    private Collection<INmeInstanceRecord> wrapList(Collection<INmeTableRecord> list) {
        Collection<INmeInstanceRecord> ret = new ArrayList<>();
        for (INmeTableRecord row : list) {
            ret.add(new NmeInstanceRecord(row, entity, trans));
        }
        return ret;
    }

    @Override
    public long count(NmeSearchParameters search, boolean exact) throws NmeException {
        // The search is passed to the table accessor unchanged here; the find methods pass theirs
        // through NmeSearch.appendExisting first.
        return tableAcc.count(search, exact);
    }

    @Override
    public INmeInstanceRecord findFirst(NmeSearchParameters search) throws NmeException {
        return findFirst(search, false);
    }

    @Override
    public INmeInstanceRecord findFirst(NmeSearchParameters search, boolean loadOverrides) throws NmeException {
        // Returns null when no row matches. When loadOverrides is set on an overridable entity,
        // the override row is fetched by the instance row's id, which must be a Long. If no
        // override row is found, the record simply has no override.
        INmeTableRecord tableRecord = tableAcc.findFirst(NmeSearch.appendExisting(search));
        if (tableRecord == null) {
            return null;
        } else if (loadOverrides && entity.getOverridable().table()) {
            INmeTableAccessor overrideAcc = trans.getPersistenceTransaction().getTableAccessor(entity.getOverrideTable());
            INmeTableRecord override = overrideAcc.findFirst(NmeSearch.byId((Long) tableRecord.getValue("id")));
            return new NmeInstanceRecord(tableRecord, override, entity, trans);
        } else {
            return new NmeInstanceRecord(tableRecord, entity, trans);
        }
    }

    @Override
    public INmeUnorderedInList<Map<String, Object>> createUnorderedInList(String columnName, SearchScope searchScope, Collection<String> outputColumns) throws NmeException {
        INmeUnorderedInList<Map<String, Object>> inL = tableAcc.createUnorderedInList(columnName, NmeSearch.bySearchScope(searchScope), outputColumns);
        // Rows are handed out as column maps unchanged, through the identity converter, together
        // with the transaction's disposable holder.
        return NmeUnorderedRecordInList.create(rec -> rec, inL, trans.getDisposableHolder());
    }

    @Override
    public INmeUnorderedInList<INmeInstanceRecord> createUnorderedInList(String columnName, SearchScope searchScope) throws NmeException {
        INmeUnorderedInList<INmeTableRecord> inL = tableAcc.createUnorderedInList(columnName, NmeSearch.bySearchScope(searchScope));
        // Same as the map variant, except that each table row is wrapped as an NmeInstanceRecord.
        return NmeUnorderedRecordInList.create(rec -> new NmeInstanceRecord(rec, entity, trans), inL, trans.getDisposableHolder());
    }

    @Override
    public Collection<INmeMutableInstanceRecord> getTemporaryRecords() {
        return tempRecords;
    }

    @Override
    public void clearTemporaryRecords() {
        tempRecords.clear();
    }

    @Override
    public INmeMutableInstanceRecord createTemporaryRecord(INmeOriginId origin) throws NmeException {
        // The ID is drawn from the transaction rather than from the table.
        long id = trans.nextTemporartyId();
        return createTemporaryRecord(origin, id);
    }

    @Override
    public INmeMutableInstanceRecord createTemporaryRecord(INmeOriginId origin, long id) {
        // source_id is the ID prefixed with X; for example, id 42 gives "X42". The record is kept
        // only in memory in tempRecords, and nothing is written to the table here.
        String srcId = "X" + id;
        NmeMutableInstanceRecord rec = new NmeMutableInstanceRecord(entity, trans, id, origin);
        rec.setValue("source_id", srcId);
        tempRecords.add(rec);
        return rec;
    }

}
