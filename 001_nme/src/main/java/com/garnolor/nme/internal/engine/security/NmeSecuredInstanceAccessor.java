/*
 * Secures reads on an instance accessor. Each search method ANDs the caller's search parameters
 * with the session's record restrictions before calling the delegate. Returned records then pass
 * through wrap, which may limit them to readable columns and runs the per-record read check. count
 * sends the restricted query without any per-record check. Temporary-record methods pass straight
 * to the delegate. The column-based unordered in-list filters its output columns, and the
 * record-based variant is unsupported.
 */
package com.garnolor.nme.internal.engine.security;

import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeOriginId;
import com.garnolor.nme.core.model.SearchScope;
import com.garnolor.nme.core.model.batch.INmeUnorderedInList;
import com.garnolor.nme.core.model.trans.INmeInstanceAccessor;
import com.garnolor.nme.core.model.trans.INmeInstanceRecord;
import com.garnolor.nme.core.model.trans.INmeMutableInstanceRecord;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;
import com.garnolor.nme.core.persistence.NmeOrderDefinition;
import com.garnolor.nme.core.persistence.NmeSearchParameters;
import com.garnolor.nme.core.security.INmeSecurity;
import com.garnolor.nme.core.security.INmeSecurityReadRestrictions;
import com.garnolor.nme.core.security.NmeSecurityException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Secured wrapper for a {@link INmeInstanceAccessor}.
 *
 * Ensures
 * <ul>
 *     <li>the security restrictions are converted to the query as additional search criteria,</li>
 *     <li>the security restrictions are applied to every single record found.</li>
 * </ul>
 */
public class NmeSecuredInstanceAccessor implements INmeInstanceAccessor {

    private final INmeInstanceEntity entity;
    private final INmeOnlineTransaction trans;
    private final INmeInstanceAccessor delegate;
    /**
     * Source of both the column and record restrictions and of the per-record read check used by
     * every finder.
     */
    private final INmeSecurity.INmeSecurityReadSession readSession;

    public NmeSecuredInstanceAccessor(INmeInstanceEntity entity, INmeOnlineTransaction trans,
            INmeInstanceAccessor delegate,
            INmeSecurity.INmeSecurityReadSession readSession) {
        this.entity = entity;
        this.trans = trans;
        this.delegate = delegate;
        this.readSession = readSession;
    }

    @Override
    public Collection<INmeInstanceRecord> findRecordsIncludingOverrides(NmeSearchParameters search, long offset, int count,
            NmeOrderDefinition orderBy) throws NmeException {
        // This delegates to the delegate's own override-loading search, under the same restrictions
        // and wrapping as the other finders.
        return wrapList(delegate.findRecordsIncludingOverrides(restrictParams(search), offset, count, orderBy));
    }

    @Override
    public INmeDisposableIterable<INmeInstanceRecord> find(NmeSearchParameters search, Collection<String> columns,
            NmeOrderDefinition orderBy) throws NmeException {
        // Requested columns are narrowed to the readable ones. A null request stands for all readable
        // columns. Records from this iterator pass through wrap as they are read.
        Collection<String> allowedColumns = columns;
        // Requested columns that are not readable are dropped and the requested order is kept. For
        // example, request [a, b, c] with readable [a, c] gives [a, c].
        if (columns != null) {
            allowedColumns = columns.stream()
                    .filter(x -> readSession.getRestrictions().getColumns().contains(x))
                    .collect(Collectors.toList());
        } else if (readSession.getRestrictions().getColumns() != INmeSecurityReadRestrictions.ALL_COLUMNS) {
            // ALL_COLUMNS is compared by reference, so only that exact constant lets a null
            // request pass through unchanged to the delegate.
            allowedColumns = new ArrayList<>(readSession.getRestrictions().getColumns());
        }
        return NmeSecurityUtil.wrapEach(delegate.find(restrictParams(search), allowedColumns, orderBy), this::wrap);
    }

    @Override
    public long count(NmeSearchParameters search, boolean exact) throws NmeException {
        // The result counts what the restricted query matches; no per-record read check runs here.
        return delegate.count(restrictParams(search), exact);
    }

    @Override
    public INmeInstanceRecord findFirst(NmeSearchParameters search) throws NmeException {
        // A null result from the delegate stays null, because wrap returns null before any check.
        return wrap(delegate.findFirst(restrictParams(search)));
    }

    @Override
    public INmeInstanceRecord findFirst(NmeSearchParameters search, boolean loadOverrides) throws NmeException {
        return wrap(delegate.findFirst(restrictParams(search), loadOverrides));
    }

    @Override
    public Collection<INmeInstanceRecord> findInstanceRecords(NmeSearchParameters search,
            long offset, int count) throws NmeException {
        // Delegates to the four-argument overload with no ordering, so the same restrictions
        // apply.
        return findInstanceRecords(search, offset, count, null);
    }

    @Override
    public Collection<INmeInstanceRecord> findInstanceRecords(NmeSearchParameters search, long offset, int count,
            NmeOrderDefinition orderBy) throws NmeException {

        return wrapList(delegate.findInstanceRecords(restrictParams(search), offset, count, orderBy));
    }

    /**
     * Ensure that the security restrictions are converted and embedded to the query for this entity.
     */
    private NmeSearchParameters restrictParams(NmeSearchParameters params) {
        NmeSearchParameters restrictions = readSession.getRestrictions().getRecordRestrictions();
        return NmeSearchParameters.combineAnd(params, restrictions);
    }

    /**
     * Builds a new list in the delegate's order. If wrap throws for any record, the whole call
     * fails and no partial list is returned.
     */
    private Collection<INmeInstanceRecord> wrapList(Collection<INmeInstanceRecord> rows) throws NmeSecurityException {
        Collection<INmeInstanceRecord> ret = new ArrayList<>();
        for (INmeInstanceRecord row : rows) {
            ret.add(wrap(row));
        }
        return ret;
    }

    /**
     * Applies the security restrictions to every single record found.
     */
    private INmeInstanceRecord wrap(INmeInstanceRecord rec) throws NmeSecurityException {
        if (rec == null) {
            return null;
        }

        // With restricted columns, the record is replaced by a view limited to those columns, and
        // the read check then runs on that view.
        if (readSession.getRestrictions().getColumns() != INmeSecurityReadRestrictions.ALL_COLUMNS) {
            rec = new NmeSecuredInstanceRecord(rec, readSession.getRestrictions().getColumns());
        }
        // Declared to throw NmeSecurityException, which fails the whole find call rather than
        // skipping the record.
        readSession.actionReadRecord(rec);

        return rec;
    }

    @Override
    public INmeUnorderedInList<Map<String, Object>> createUnorderedInList(String columnName, SearchScope searchScope,
            Collection<String> outputColumns) throws NmeException {

        // Only output columns present in the readable set are kept. No record restrictions are
        // added to this in-list, and the column name and search scope pass unchanged.
        List<String> filteredColumns = outputColumns.stream()
                .filter(x -> readSession.getRestrictions().getColumns().contains(x))
                .collect(Collectors.toList());

        return delegate.createUnorderedInList(columnName, searchScope, filteredColumns);

    }

    @Override
    public INmeUnorderedInList<INmeInstanceRecord> createUnorderedInList(String columnName,
            SearchScope searchScope) throws NmeException {
        // Callers must use the column-based overload.
        throw new UnsupportedOperationException("not implemented yet");
    }

    @Override
    public Collection<INmeMutableInstanceRecord> getTemporaryRecords() {
        // Temporary records are passed through with no column limit or read check.
        return delegate.getTemporaryRecords();
    }

    @Override
    public INmeMutableInstanceRecord createTemporaryRecord(INmeOriginId origin) throws NmeException {
        return delegate.createTemporaryRecord(origin);
    }

    @Override
    public INmeMutableInstanceRecord createTemporaryRecord(INmeOriginId origin,
            long id) throws NmeException {
        return delegate.createTemporaryRecord(origin, id);
    }

    @Override
    public void clearTemporaryRecords() {
        delegate.clearTemporaryRecords();
    }

}
