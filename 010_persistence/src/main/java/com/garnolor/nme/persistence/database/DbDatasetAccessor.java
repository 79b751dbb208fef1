/*
 * Builds SQL over a dataset's template and runs it on the connection it was given. makeSelect
 * lists the dataset columns, expands the template parts through the transaction into a derived
 * table, then adds an optional WHERE and ORDER BY. count wraps that select in a COUNT(*) query.
 * find returns a lazy result that owns the open statement, and findList reads a page from find.
 * Search values are bound through DbHelper, starting at parameter 1, using the dataset's column
 * types.
 */
package com.garnolor.nme.persistence.database;

import com.garnolor.dqc.commons.sql.IConnection;
import com.garnolor.dqc.commons.util.sql.SqlUtils;
import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.persistence.INmeDatasetAccessor;
import com.garnolor.nme.core.persistence.INmePersistentTransaction;
import com.garnolor.nme.core.persistence.NmeOrderDefinition;
import com.garnolor.nme.core.persistence.NmeSearchParameters;
import com.garnolor.nme.persistence.database.DbDataset.IDatasetPart;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Accessor to fetch data from a persistent dataset. It has data source equal to the current transaction.
 */
public class DbDatasetAccessor implements INmeDatasetAccessor {
  private final DbDataset dataset;
  private final DbColInfo[] columns;
  private final List<IDatasetPart> templateParts;
  private final INmePersistentTransaction transaction;
  private final IConnection connection;

  public DbDatasetAccessor(DbDataset dataset, DbColInfo[] columns, List<IDatasetPart> templateParts,
                           INmePersistentTransaction transaction, IConnection connection) {
    this.dataset = dataset;
    this.columns = columns;
    this.templateParts = templateParts;
    this.transaction = transaction;
    this.connection = connection;
  }

  public long count(NmeSearchParameters search, boolean exact) throws NmeException {
    StringBuilder sqlBuilder = new StringBuilder();

    try {
      // The whole filtered dataset select is nested as derived table c, so the count obeys the
      // same search; no ordering is passed, because ordering does not change a count.
      sqlBuilder.append("SELECT COUNT(*) FROM (");
      sqlBuilder.append(makeSelect(search, null));
      sqlBuilder.append(") c");

      PreparedStatement ps = connection.prepareStatement(sqlBuilder.toString());
      try {
        DbHelper.setupSearchParameters(ps, search, 1, dataset::getColumnType);
        ResultSet rs = ps.executeQuery();
        // The result of next is not checked, because COUNT(*) without GROUP BY returns exactly one
        // row.
        rs.next();
        return rs.getLong(1);
      } finally {
        // The statement is closed on every path; under JDBC, closing a statement also closes its
        // open result set.
        SqlUtils.safeStatementClose(ps);
      }
    } catch (SQLException e) {
      throw new NmeException(e);
    }
  }

  public INmeDisposableIterable<Map<String, Object>> find(NmeSearchParameters search, NmeOrderDefinition orderBy)
      throws NmeException {
    try {
      String sql = makeSelect(search, orderBy);

      PreparedStatement ps = connection.prepareStatement(sql);
      // Ownership of the statement passes to DbFindResult only once executeQuery succeeds. If
      // binding or execution throws, ok stays false and the statement is closed here instead.
      // After a successful return the caller must dispose the result.
      boolean ok = false;
      try {
        DbHelper.setupSearchParameters(ps, search, 1, dataset::getColumnType);

        ResultSet rs = ps.executeQuery();
        ok = true;
        return new DbFindResult<>(rs, ps, this::makeRecord);
      } finally {
        if (!ok) {
          SqlUtils.safeStatementClose(ps);
        }
      }

    } catch (SQLException e) {
      throw new NmeException(e);
    }
  }

  public Collection<Map<String, Object>> findList(NmeSearchParameters search, long offset, int count,
                                                  NmeOrderDefinition orderBy) throws NmeException {
    INmeDisposableIterable<Map<String, Object>> iterable = find(search, orderBy);
    // find opens the cursor, and DbHelper then applies offset and count and disposes it.
    return DbHelper.toListWithDispose(iterable, offset, count);
  }

  /**
   * <p>
   * Create select for the dataset.
   *
   * @param search search filter
   * @param orderBy ordering
   *
   * @return select
   *
   * @throws NmeException
   */
  private String makeSelect(NmeSearchParameters search, NmeOrderDefinition orderBy)
      throws NmeException {
    StringBuilder sqlBuilder = new StringBuilder();
    sqlBuilder.append("SELECT ");

    // Commas go only between names, so columns a, b, c give "SELECT a,b,c".
    boolean first = true;
    for (DbColInfo column : columns) {
      if (first) {
        first = false;
      } else {
        sqlBuilder.append(",");
      }
      sqlBuilder.append(column.name);
    }
    sqlBuilder.append(" FROM (");
    // Each part appends either literal SQL or a parenthesized select for its table, got from the
    // transaction's table accessor.
    for (IDatasetPart templatePart : templateParts) {
      templatePart.append(sqlBuilder, transaction);
    }
    sqlBuilder.append(") d");

    // A WHERE clause is added only when the search has at least one condition; a null or empty
    // search leaves the select unfiltered.
    if ((search != null) && (search.count() > 0)) {
      sqlBuilder.append(" WHERE ");
      DbHelper.addWhereParameters(search, sqlBuilder);
    }
    if (orderBy != null) {
      // The order column name and the sort text are appended as they are, so only one sort key is
      // possible.
      sqlBuilder.append(" ORDER BY ").append(orderBy.getColumnName()).append(" ").append(orderBy.getSortType().getTypeText());
    }

    return sqlBuilder.toString();
  }

  /**
   * <p>
   * Make record from the current position of the result set.
   *
   * @param rs result set
   *
   * @return record
   *
   * @throws SQLException
   */
  private Map<String, Object> makeRecord(ResultSet rs)
      throws SQLException {
    Map<String, Object> record = new HashMap<>();
    // Result set columns are 1-based and follow the order of columns, because makeSelect lists the
    // columns in that order; entry i=0 is read from column 1.
    for (int i = 0; i < columns.length; i++) {
      DbColInfo ci = columns[i];
      record.put(ci.name, DbHelper.getValue(rs, i + 1, ci.dataType));
    }
    return record;
  }

}
