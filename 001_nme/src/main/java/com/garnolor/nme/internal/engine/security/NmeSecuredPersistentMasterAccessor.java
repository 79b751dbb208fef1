/*
 * Wraps another master accessor so that reads go through the session's read restrictions. Each
 * NmeSearchParameters search is merged with the session's record restrictions before it reaches
 * the delegate, requested columns are cut down to the allowed set, and returned records pass
 * through wrap. wrap hides disallowed columns by placing the record inside
 * NmeSecuredPersistentMasterRecord, then reports the read to the session, which may refuse it with
 * NmeSecurityException. List results are checked as soon as they are fetched, while find checks
 * rows only as its iterable is read.
 */
package com.garnolor.nme.internal.engine.security;

import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeOriginId;
import com.garnolor.nme.core.model.SearchScope;
import com.garnolor.nme.core.model.batch.INmeUnorderedInList;
import com.garnolor.nme.core.model.trans.INmeInstanceAccessor;
import com.garnolor.nme.core.model.trans.INmeInstanceRecord;
import com.garnolor.nme.core.model.trans.INmeMasterAccessor;
import com.garnolor.nme.core.model.trans.INmeMasterRecord;
import com.garnolor.nme.core.model.trans.INmeMutableMasterRecord;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;
import com.garnolor.nme.core.persistence.NmeOrderDefinition;
import com.garnolor.nme.core.persistence.NmeSearchParameters;
import com.garnolor.nme.core.security.INmeSecurity;
import com.garnolor.nme.core.security.INmeSecurityReadRestrictions;
import com.garnolor.nme.core.security.NmeSecurityException;
import com.garnolor.nme.util.NmeSearch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class NmeSecuredPersistentMasterAccessor implements INmeMasterAccessor {

    /**
     * Master entity whose consolidation settings give the instance entity and grouping column used
     * by getMasterForSourceId.
     */
    private final INmeMasterEntity type;
    /**
     * Used only to obtain the instance accessor in getMasterForSourceId.
     */
    private final INmeOnlineTransaction trans;
    /**
     * Delegate that runs the actual queries; it only ever receives already restricted parameters
     * and columns.
     */
    private final INmeMasterAccessor acc;

    /**
     * Supplies the column and record restrictions, which are fetched again on each call, and is
     * told of each record that wrap returns.
     */
    private final INmeSecurity.INmeSecurityReadSession readSession;

    public NmeSecuredPersistentMasterAccessor(INmeMasterAccessor acc, INmeMasterEntity type, INmeOnlineTransaction trans, INmeSecurity.INmeSecurityReadSession readSession) {
        this.acc = acc;
        this.type = type;
        this.trans = trans;
        this.readSession = readSession;
    }

    @Override
    public Collection<INmeMasterRecord> findRecordsIncludingOverrides(NmeSearchParameters search, long offset, int count, NmeOrderDefinition orderBy) throws NmeException {
        return wrapList(acc.findRecordsIncludingOverrides(restrictParams(search), offset, count, orderBy));
    }

    @Override
    public INmeDisposableIterable<INmeMasterRecord> find(NmeSearchParameters search, Collection<String> columns, NmeOrderDefinition orderBy) throws NmeException {
        // The read check is deferred to iteration, so a refused row surfaces while the caller
        // walks the result rather than from this call.
        return NmeSecurityUtil.wrapEach(acc.find(restrictParams(search), restrictColumns(columns), orderBy), this::wrap);
    }

    private Collection<String> restrictColumns(Collection<String> columns) {
        Set<String> allowed = readSession.getRestrictions().getColumns();
        // Identity check against the ALL_COLUMNS sentinel; when it matches, the caller's list,
        // even null, goes to the delegate unchanged.
        if (allowed == INmeSecurityReadRestrictions.ALL_COLUMNS) {
            return columns;
        }
        // A null request is answered with the whole allowed set, so the delegate never gets more
        // than the allowed columns.
        if (columns == null) {
            return allowed;
        }
        // Keeps the caller's order and drops anything not allowed; for example [a, x, b] with
        // allowed {a, b} yields [a, b].
        return columns.stream().filter(allowed::contains).collect(Collectors.toList());
    }

    @Override
    public long count(NmeSearchParameters search, boolean exact) throws NmeException {
        // The count is taken under the record restrictions but, unlike the find methods, calls no
        // read check.
        return acc.count(restrictParams(search), exact);
    }

    @Override
    public INmeMasterRecord findFirst(NmeSearchParameters search) throws NmeException {
        return findFirst(search, false);
    }

    @Override
    public INmeMasterRecord findFirst(NmeSearchParameters search, boolean loadOverrides) throws NmeException {
        return wrap(acc.findFirst(restrictParams(search), loadOverrides));
    }

    @Override
    public Collection<INmeMasterRecord> findMasterRecords(NmeSearchParameters search, long offset, int count) throws NmeException {
        return findMasterRecords(search, offset, count, null);
    }

    @Override
    public Collection<INmeMasterRecord> findMasterRecords(NmeSearchParameters search, long offset, int count, NmeOrderDefinition orderBy) throws NmeException {
        return wrapList(acc.findMasterRecords(restrictParams(search), offset, count, orderBy));
    }

    private NmeSearchParameters restrictParams(NmeSearchParameters params) {
        // Merges the caller's search with the session's record restrictions through combineAnd, so
        // every search, count and findFirst here carries those restrictions.
        NmeSearchParameters restrictions = readSession.getRestrictions().getRecordRestrictions();
        return NmeSearchParameters.combineAnd(params, restrictions);
    }

    private Collection<INmeMasterRecord> wrapList(Collection<INmeMasterRecord> recs) throws NmeSecurityException {
        // A new list is built, and the first record the session refuses aborts the whole call with
        // its NmeSecurityException.
        Collection<INmeMasterRecord> ret = new ArrayList<>();
        for (INmeMasterRecord row : recs) {
            ret.add(wrap(row));
        }
        return ret;
    }

    private INmeMasterRecord wrap(INmeMasterRecord rec) throws NmeSecurityException {
        if (rec == null) {
            return null;
        }
        // Wrapping comes before actionReadRecord, so the session is handed the column-restricted
        // view; with ALL_COLUMNS the delegate's record is returned as is.
        if (readSession.getRestrictions().getColumns() != INmeSecurityReadRestrictions.ALL_COLUMNS) {
            rec = new NmeSecuredPersistentMasterRecord(rec, readSession.getRestrictions().getColumns());
        }

        // A refusal here propagates to the caller as NmeSecurityException.
        readSession.actionReadRecord(rec);
        // TODO Security: keep some cache or any list, to prevent re-reading of already read records in the session
        return rec;
    }

    @Override
    public INmeMasterRecord getMasterForSourceId(INmeOriginId origin, String sourceId) throws NmeException {
        // The instance record is looked up through the transaction's accessor for the
        // consolidation's instance entity, not through acc.
        final INmeInstanceAccessor instAcc = trans.getInstanceAccessor(type.getConsolidation().getCorrespondingInstanceEntity());
        final INmeInstanceRecord inst = instAcc.findFirst(NmeSearch.bySourceId(origin, sourceId));
        if (inst == null) {
            return null;
        } else {
            // The grouping column on the instance record holds its master's id, and the cast
            // requires a Long there.
            Long masterId = ((Long) inst.getValue(type.getConsolidation().getGroupingColumn()));
            if (masterId == null) {
                throw new IllegalStateException("Record " + inst + " does not have masterId defined");
            }
            // Going through this accessor's own findFirst puts the master lookup under the record
            // restrictions and the read check.
            return findFirst(NmeSearch.byId(masterId.longValue()));
        }
    }

    @Override
    public INmeUnorderedInList<Map<String, Object>> createUnorderedInList(String columnName, SearchScope searchScope, Collection<String> outputColumns) throws NmeException {
        // Keeps only the output columns found in the session's column set, in their given order; a
        // null outputColumns fails here with NullPointerException.
        List<String> filteredColumns = outputColumns.stream().filter(x -> readSession.getRestrictions().getColumns().contains(x)).collect(Collectors.toList());
        return acc.createUnorderedInList(columnName, searchScope, filteredColumns);
    }

    @Override
    public INmeUnorderedInList<INmeMasterRecord> createUnorderedInList(String columnName, SearchScope searchScope) throws NmeException {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public Collection<INmeMutableMasterRecord> getTemporaryRecords() {
        throw new UnsupportedOperationException("not implemented");
    }

    @Override
    public INmeMutableMasterRecord createTemporaryRecord() {
        throw new UnsupportedOperationException("not implemented");
    }

    @Override
    public void clearTemporaryRecords() {
        throw new UnsupportedOperationException("not implemented");
    }
}
