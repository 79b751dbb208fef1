/*
 * Extends a batched statement writer so that each enlisted row and each non-empty flush report a
 * write to a per-table collector separator before the work reaches the database. Both
 * setParameters forms throw by default, so a subclass must override the one its enlist path uses;
 * the xid-aware enlist calls the four-argument form.
 */
package com.garnolor.nme.persistence.vldb;

import com.garnolor.dqc.commons.sql.IConnection;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.persistence.database.DbStatementBatcher;
import com.garnolor.nme.persistence.vldb.tran.IVldbCollectorSeparationStrategy;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;

public abstract class VldbGuardedStatementBatcher extends DbStatementBatcher {
    private final IVldbCollectorSeparationStrategy.ITableCollectorSeparator separator;

    public VldbGuardedStatementBatcher(IConnection conn, IVldbCollectorSeparationStrategy.ITableCollectorSeparator separator,
                                       int batchSize, String sql) throws SQLException {
        super(conn, batchSize, sql);
        this.separator = separator;
    }

    @Override
    public void enlist(Object pk, Map<String, Object> dataMap) throws SQLException, NmeException {
        separator.recordWrite();
        super.enlist(pk, dataMap);
    }

    @Override
    public void flush() throws SQLException {
        // An empty batch neither reaches the database nor reports a write.
        if (count == 0)
            return;
        // A write is reported both before and after the batch runs.
        separator.recordWrite();
        super.flush();
        separator.recordWrite();
    }

    @Override
    protected void setParameters(PreparedStatement st, Object pk, Map<String, Object> dataMap) throws SQLException {
        throw new UnsupportedOperationException("Not implemented, override.");
    }

    protected void setParameters(PreparedStatement st, Object pk, long xid, Map<String, Object> dataMap) throws SQLException {
        throw new UnsupportedOperationException("Not implemented, override.");
    }

    public void enlist(Object pk, long newXid, Map<String, Object> dataMap) throws SQLException {
        separator.recordWrite();
        setParameters(ps, pk, newXid, dataMap);
        ps.addBatch();
        // The count goes up before the check, so with batchSize 100 the 100th row triggers a
        // flush, which reports two more writes.
        if (++count >= batchSize)
            flush();
    }
}
