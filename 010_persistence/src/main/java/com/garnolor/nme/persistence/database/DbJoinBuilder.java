/*
 * Builds and runs one SELECT that left-joins several sub-selects onto a main sub-select by primary
 * key, and streams each row as a record. Joins are added first and an optional order set. Execute
 * then builds the SQL text, flushes pending changes of every select, and binds parameters in the
 * same order the sub-selects appear in the SQL. Rows are split into main and joined records by
 * column offsets. Ownership of the statement and result set passes to the returned iterable, whose
 * dispose closes them.
 */
package com.garnolor.nme.persistence.database;

import com.garnolor.dqc.commons.iterator.AbstractLazyIterator;
import com.garnolor.dqc.commons.sql.IConnection;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.dqc.commons.util.sql.SqlUtils;
import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.batch.INmeSqlSelect;
import com.garnolor.nme.core.persistence.INmeTableRecord;
import com.garnolor.nme.core.persistence.NmeOrderDefinition;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DbJoinBuilder {

    private final INmeSqlSelect mainSql;
    /**
     * The order of this list fixes alias numbering, parameter binding order and column offsets,
     * which must all agree.
     */
    private final List<INmeSqlSelect> leftJoins = new ArrayList<>();
    private NmeOrderDefinition orderBy;

    /**
     * Combined row: its id and column values come from the main record only, and the joined
     * records are reached through getJoinedRecords.
     */
    private static class NmeJoinedTableRecord implements INmeTableRecord{

        private final INmeTableRecord mainRecord;
        private final INmeTableRecord[] joinedRecords;

        public NmeJoinedTableRecord(INmeTableRecord mainRecord, INmeTableRecord[] joinedRecords) {
            this.mainRecord = mainRecord;
            this.joinedRecords = joinedRecords;
        }

        @Override
        public Object getXid() {
            return mainRecord.getXid();
        }

        @Override
        public Object getValue(String columnName) {
            return mainRecord.getValue(columnName);
        }

        public INmeTableRecord[] getJoinedRecords() {
            return joinedRecords;
        }
    }

    public DbJoinBuilder(INmeSqlSelect mainSql) {
        this.mainSql = mainSql;
    }


    public void addJoin(INmeSqlSelect joinSql){
        leftJoins.add(joinSql);
    }

    public void setMainOrderBy(NmeOrderDefinition orderBy) {
        this.orderBy = orderBy;
    }

    public <T> INmeDisposableIterable<T> execute(IConnection conn, IRecordBuilder<T> builder) throws NmeException {

        // prepare sql
        StringBuilder columns = new StringBuilder();
        columns.append("a.*");
        StringBuilder join = new StringBuilder();
        int i = 0;
        String tableAlias;
        String joinColumn;
        for (INmeSqlSelect joinSql : leftJoins) {
            // Join sub-selects are aliased t0, t1, … in list order; the main sub-select is always
            // "a".
            tableAlias = "t"+(i++);
            joinColumn = tableAlias + "." + joinSql.getPkColumn();
            columns.append(", ").append(tableAlias).append(".*");
            join.append(" LEFT JOIN (").append(joinSql.getSelectStatement()).append(") ").append(tableAlias);
            join.append(" ON a.").append(mainSql.getPkColumn()).append("=").append(joinColumn);
        }

        StringBuilder sql = new StringBuilder();
        // For one join the shape is: SELECT a.*, t0.* FROM (main) a LEFT JOIN (join) t0 ON
        // a.pk=t0.pk, followed by the optional ORDER BY on a main column.
        sql.append("SELECT ").append(columns).append(" FROM (").append(mainSql.getSelectStatement()).append(") a").append(join);
        if(orderBy != null){
            sql.append(" ORDER BY a.").append(orderBy.getColumnName()).append(" ").append(orderBy.getSortType().getTypeText());
        }

        try {
            // flush changes
            mainSql.flushChanges();
            for (INmeSqlSelect joinSql : leftJoins)
                joinSql.flushChanges();

            PreparedStatement ps = conn.prepareStatement(sql.toString());
            // Set only after executeQuery succeeds; until then the finally block closes the
            // statement so a failure does not leave it open.
            boolean ok = false;
            try{
                // Placeholders are numbered from 1 in text order, so the main select binds first
                // and each join continues from the index the previous one returned.
                int offset = mainSql.setupParameters(ps, 1);
                for (INmeSqlSelect joinSql : leftJoins)
                    offset = joinSql.setupParameters(ps, offset);
                ResultSet rs = ps.executeQuery();
                ok = true;
                // On success the statement is not closed here; the returned iterable owns it and
                // its result set until dispose.
                return makeRsIterable(rs, ps, builder);
            }
            finally{
                if(!ok)
                    SqlUtils.safeStatementClose(ps);
            }
        } catch (SQLException e) {
            throw new NmeException(e);
        }
    }

    /**
     * Turns the current result-set row into one element, or null to have the row skipped.
     */
    public interface IRecordBuilder<T> {
        T makeRecord(ResultSet rs) throws SQLException;
    }

    public INmeDisposableIterable<INmeTableRecord> execute(IConnection conn) throws NmeException {
        // Uses makeRecord with columns starting at index 1.
        return execute(conn, rs -> makeRecord(rs, 1));
    }

    /**
     * Reads the main record from columns starting at offset, then each joined record from the
     * columns that follow it. For example, with a main select of 3 columns and offset 1, the first
     * join starts at column 4. A null main record gives null, so the row is skipped.
     */
    public INmeTableRecord makeRecord(ResultSet rs, int offset) throws SQLException {

        INmeTableRecord mainRec = mainSql.makeRecord(rs, offset);
        if(mainRec == null) return null;

        List<INmeTableRecord> joinedRecords = new ArrayList<>(leftJoins.size());
        offset += mainSql.getColumnCount();
        for (INmeSqlSelect joinSql : leftJoins){
            joinedRecords.add(joinSql.makeRecord(rs, offset));
            offset += joinSql.getColumnCount();
        }

        return new NmeJoinedTableRecord(mainRec, joinedRecords.toArray(new INmeTableRecord[joinedRecords.size()]));
    }

    /**
     * Every iterator shares the same result set, so iteration advances one cursor; a second
     * iterator continues where the first stopped.
     */
    private <T> INmeDisposableIterable<T> makeRsIterable(final ResultSet rs, final PreparedStatement ps, final IRecordBuilder<T> builder) {

        return new INmeDisposableIterable<T>() {
            @Override
            public void dispose() {
                // Closes the result set before its statement.
                SqlUtils.safeResultSetClose(rs);
                SqlUtils.safeStatementClose(ps);
            }

            @Override
            public Iterator<T> iterator() {
                return new AbstractLazyIterator<T>() {
                    @Override
                    protected T loadNextElement() {

                        try {
                            T rec;
                            // Rows for which the builder returns null are skipped; null is
                            // returned once rs.next() is false. SQLException is rethrown unchecked
                            // because this method cannot throw checked exceptions.
                            while (rs.next()) {
                                rec = builder.makeRecord(rs);
                                if(rec != null)
                                    return rec;
                            }
                        } catch (SQLException e) {
                            throw new WrappingRuntimeException(e);
                        }

                        return null;
                    }
                };
            }
        };
    }


}
