/*
 * Exposes a database table that has a primary-key column as simple record storage: lookup by key
 * or by an attribute map, listing with optional ordering and paging, row counting, single inserts
 * and updates, and batched updates through an updater. All selects are built by createSelect and
 * every row is turned into a name-to-value map by makeRecord in data-column order. Reads use a
 * non-transactional connection, while writes use a transactional one and commit explicitly. Most
 * methods close their statement and connection before returning, but find and createUpdater hand
 * them to the returned object, which the caller must dispose.
 */
package com.garnolor.nme.persistence.database;

import com.garnolor.dqc.commons.iterator.AbstractLazyIterator;
import com.garnolor.dqc.commons.sql.IConnection;
import com.garnolor.dqc.commons.sql.IDataSource;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.dqc.commons.util.sql.SqlUtils;
import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.persistence.DbParameter;
import com.garnolor.nme.core.persistence.INmeSimpleTable;
import com.garnolor.nme.core.persistence.INmeTableRecord;
import com.garnolor.nme.core.persistence.NmeOrderDefinition;
import com.garnolor.nme.core.persistence.NmeRelationalCondition;
import com.garnolor.nme.core.persistence.NmeRelationalOperator;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DbSimpleTable implements INmeSimpleTable {

   /**
    * Supplies table names, SQL fragments, column types and data-column metadata for every
    * statement built here.
    */
   private DbPersistentTable table;

   private final IDataSource dataSource;

   /**
    * Constructor with source table and connection pool.
    * 
    * @param table    source table
    * @param dataSource   data source
    */
   public DbSimpleTable(DbPersistentTable table, IDataSource dataSource) {
      // Every key lookup and update keys on this column, so a table without one is rejected at
      // construction.
      AssertUtil.assertNotNull(table.getPkColumn(), "simple table requires PK");
      this.table = table;
      this.dataSource = dataSource;
   }

   @Override
   public String getName() {
      return this.table.getName();
   }

   @Override
   public INmeTableRecord findByPk(Object val) throws NmeException {
      String pkc = table.getPkColumn();
      IConnection c = null;
      PreparedStatement ps = null;
      ResultSet rs = null;
      List<DbParameter> parms = new ArrayList<DbParameter>();
      try {
         c = dataSource.getNonTransactionalConnection();
         // Reuses createSelect with a one-entry map, so a null key becomes "pk is null" with no
         // bound parameter; only the first row is read, and no row yields null.
         ps = createSelect(c, Collections.singletonMap(pkc, val), -1, -1, null);
         rs = ps.executeQuery();
         if (!rs.next())
            return null;
         return makeRecord(rs);
      } catch (SQLException e) {
         throw new NmeException(e);
      } finally {
         // Closes in reverse order of creation: result set, then statement, then connection.
         SqlUtils.safeResultSetClose(rs);
         SqlUtils.safeStatementClose(ps);
         SqlUtils.safeConnectionClose(c);
      }
   }

   @Override
   public INmeDisposableIterable<INmeTableRecord> find(Map<String, Object> attrs, NmeOrderDefinition orderBy) throws NmeException {
      IConnection c = null;
      PreparedStatement ps = null;
      boolean ok = false;
      try {
         c = dataSource.getNonTransactionalConnection();
         ps = createSelect(c, attrs, -1, -1, orderBy);
         ResultSet rs = ps.executeQuery();
         // From here the statement and connection belong to FindResult; if anything failed before
         // this point, the finally block closes both.
         ok = true; // prevent immediate cleanup
         // The connection stays open until the caller calls dispose on the returned iterable.
         return new FindResult(rs, ps, c, this);
      } catch (SQLException e) {
         throw new NmeException(e);
      } finally {
         if (!ok) {
            SqlUtils.safeStatementClose(ps);
            SqlUtils.safeConnectionClose(c);
         }
      }
   }

   @Override
   public List<INmeTableRecord> findList(Map<String, Object> attrs) throws NmeException {
      // No paging and no ordering.
      return findList(attrs, -1, -1, null);
   }

   @Override
   public List<INmeTableRecord> findList(Map<String, Object> attrs, long offset, int count, NmeOrderDefinition orderBy) throws NmeException {
      // Passes when offset and count are both negative, or when an order is given; for example (0,
      // 10, null) fails, while (-1, -1, null) and (0, 10, order) pass.
      AssertUtil.assertTrue(offset < 0 && count < 0 || orderBy != null, "paging requires orderBy");
      IConnection c = null;
      PreparedStatement ps = null;
      ResultSet rs = null;
      // The whole result is read into memory, so the connection can be closed before returning.
      List<INmeTableRecord> ret = new ArrayList<>();
      try {
         c = dataSource.getNonTransactionalConnection();
         ps = createSelect(c, attrs, offset, count, orderBy);
         rs = ps.executeQuery();
         while (rs.next()) {
            ret.add(makeRecord(rs));
         }
         return ret;
      } catch (SQLException e) {
         throw new NmeException(e);
      } finally {
         SqlUtils.safeResultSetClose(rs);
         SqlUtils.safeStatementClose(ps);
         SqlUtils.safeConnectionClose(c);
      }
   }

   /**
    * Builds "SELECT cols FROM fullName d [WHERE ...] [ORDER BY ...] [OFFSET ... FETCH ...]",
    * prepares it on the given connection and binds parameters in the same order their "?" markers
    * were appended. Attribute keys and the order column are written into the SQL text rather than
    * bound. Example: {name: cond, status: null} gives "WHERE d.name <op> ? AND d.status is null"
    * with one parameter.
    */
   private PreparedStatement createSelect(IConnection connection, Map<String, Object> attrs, long offset, int count, NmeOrderDefinition orderBy)
         throws SQLException {
      List<DbParameter> params = new ArrayList<>();
      StringBuilder sb = new StringBuilder();
      sb.append("SELECT ").append(this.table.getSelectColumns());
      sb.append(" FROM ").append(this.table.getFullName()).append(" d");
      // A null or empty map adds no WHERE clause, so all rows are selected.
      if (attrs != null && attrs.size() > 0) {
         sb.append(" WHERE ");
         boolean atF = true;
         for (Map.Entry<String, Object> entry : attrs.entrySet()) {
            if (atF)
               atF = false;
            else
               sb.append(" AND ");
            sb.append("d.").append(entry.getKey());
            Object val = entry.getValue();
            // IS NULL needs no placeholder, so no parameter is added and the parameter list stays
            // aligned with the "?" markers.
            if (val == null) {
               sb.append(" is null");
               // no parameter
            } else if (val instanceof NmeRelationalCondition) {
               String op = ((NmeRelationalCondition) val).getOperator().getOperatorText();
               sb.append(" ").append(op).append(" ?");
               EntityColumnType columnType = this.table.getColumnType(entry.getKey());
               // The whole condition object is stored; its operand is unwrapped only at binding
               // time.
               params.add(new DbParameter(columnType, val));
            } else {
               // else simple equality search
               sb.append(" = ?");
               EntityColumnType columnType = this.table.getColumnType(entry.getKey());
               params.add(new DbParameter(columnType, val));
            }
         }
      }
      if (orderBy != null) {
         sb.append(" ORDER BY ").append(orderBy.getColumnName()).append(" ").append(orderBy.getSortType().getTypeText());
      }
      // Paging is added only for a positive count, and the offset is appended as given; with count
      // 0, all rows are returned.
      if (count > 0) {
         sb.append(" OFFSET ").append(offset).append(" ROWS FETCH FIRST ").append(count).append(" ROWS ONLY");
      }
      PreparedStatement ps = connection.prepareStatement(sb.toString());
      int index = 0;
      for (DbParameter param : params) {
         Object value = param.value;
         // A case-insensitive condition raises an unchecked RuntimeException, which the callers'
         // SQLException handlers do not wrap.
         if (value instanceof NmeRelationalCondition) {
            NmeRelationalCondition rc = (NmeRelationalCondition) value;
            if (!rc.isCaseSensitive()) {
               throw new RuntimeException("Case sensitivity is not supported for this search.");
            }
            value = rc.getValue();
            // For LIKE, '*' is turned into the SQL wildcard, so "Ab*" becomes "Ab%"; the operand
            // must then be a String.
            if (rc.getOperator() == NmeRelationalOperator.LIKE && value != null) {
               value = ((String) value).replace('*', '%');
            }
         }
         // JDBC parameter indexes start at 1, so the index is incremented before use.
         index++;
         DbHelper.setParameter(ps, index, param.type, value);
      }
      return ps;
   }


   /**
    * Reads column i+1 as the i-th data column, so the select column list must list the data
    * columns in the same order.
    */
   private INmeTableRecord makeRecord(ResultSet rs) throws SQLException {
      DbColInfo[] dataColumns = this.table.getDataColumns();
      Map<String, Object> ret = new HashMap<>();
      for (int i = 0; i < dataColumns.length; i++) {
         DbColInfo ci = dataColumns[i];
         ret.put(ci.name, DbHelper.getValue(rs, i + 1, ci.dataType));
      }
      return new DbTableRecord(DbTableAccessor.XID_ONE, ret);
   }

   /**
    * Inserts a new record built from the given data and commits the transaction.
    * 
    * @param dataMap data
    * @throws com.garnolor.nme.core.NmeException  if error occurs
    */
   public void insertRecord(Map<String, Object> dataMap) throws NmeException {
      // Binds every data column by position from dataMap, so a missing key binds null; the insert
      // SQL must have its placeholders in data-column order.
      IConnection c = null;
      PreparedStatement ps = null;
      try {
         c = dataSource.getTransactionalConnection();
         ps = c.prepareStatement(table.getInsertSql());

         DbColInfo[] dataColumns = this.table.getDataColumns();
         for (int i = 0; i < dataColumns.length; i++) {
            DbColInfo ci = dataColumns[i];
            Object value = dataMap.get(ci.name);
            if (ci.dataType == EntityColumnType.STRING && value != null) {
               // A non-positive maxSize means no limit is applied; for example, with maxSize 10, a
               // 12-character value aborts the insert before anything is executed.
               if (ci.maxSize > 0 && ((String) value).length() > ci.maxSize) {
                  throw new SQLException(MessageFormat.format("String value too large for column. Table = {0}, column = {1}, data length = {2}",
                     this.table.getFullName(), ci.name, ci.maxSize));
               }
            }
            DbHelper.setParameter(ps, i + 1, ci.dataType, value);
         }
         ps.executeUpdate();
         // Each inserted record is committed on its own.
         c.commitTransaction();
      } catch (SQLException e) {
         throw new NmeException(e);
      } finally {
         SqlUtils.safeStatementClose(ps);
         SqlUtils.safeConnectionClose(c);
      }
   }

   /**
    * Update values of single record identified by PK. Updates only the attributes specified.
    * Expecting {@code for (var e: dataMap) assert e.getKey() not PK; }
    * 
    * @param pkValue    PK of the record(s) to update
    * @param dataMap data (attributes should not contain PK)
    * @throws NmeException if SQL error
    */
   @Override
   public void updateRecord(Object pkValue, Map<String, Object> dataMap) throws NmeException {
      // The SET list covers only data columns whose names are keys in dataMap, so an explicit null
      // clears a column while an absent key leaves it unchanged. Keys that are not data columns
      // are ignored. Example: {b: null, a: 1} gives "set a = ?, b = ? where pk = ?", in
      // data-column order rather than map order.
      IConnection c = null;
      PreparedStatement ps = null;
      try {
         StringBuilder sbc = new StringBuilder();
         List<DbParameter> sParms = new ArrayList<DbParameter>(dataMap.size());
         DbColInfo[] dataColumns = this.table.getDataColumns();
         for (int i = 0; i < dataColumns.length; i++) {
            DbColInfo ci = dataColumns[i];
            if (dataMap.containsKey(ci.name)) {
               Object value = dataMap.get(ci.name);
               if (ci.dataType == EntityColumnType.STRING && value != null) {
                  if (ci.maxSize > 0 && ((String) value).length() > ci.maxSize) {
                     throw new SQLException(MessageFormat.format("String value too large for column. Table = {0}, column = {1}, data length = {2}",
                        this.table.getFullName(), ci.name, ci.maxSize));
                  }

               }
               sParms.add(new DbParameter(ci.dataType, value));
               if (sbc.length() > 0)
                  sbc.append(", ");
               sbc.append(ci.name).append(" = ?");
            }
         }
         // The connection is opened only after all length checks have passed.
         c = dataSource.getTransactionalConnection();
         ps = c.prepareStatement("update " + this.table.getFullName() + " set " + sbc.toString() + " where " + table.getPkColumn() + " = ?");
         int p = 1;
         for (DbParameter dp : sParms) {
            DbHelper.setParameter(ps, p++, dp.type, dp.value);
         }
         // The key placeholder comes last, after the p-1 SET parameters, and is bound with the key
         // column's type.
         DbHelper.setParameter(ps, p++, this.table.getColumnType(this.table.getPkColumn()), pkValue);
         ps.executeUpdate();
         c.commitTransaction();
      } catch (SQLException e) {
         throw new NmeException(e);
      } finally {
         SqlUtils.safeStatementClose(ps);
         SqlUtils.safeConnectionClose(c);
      }
   }

   @Override
   public int count() throws NmeException {
      IConnection c = null;
      PreparedStatement ps = null;
      ResultSet rs = null;
      try {
         c = dataSource.getNonTransactionalConnection();
         ps = c.prepareStatement("SELECT COUNT(1) FROM " + this.table.getFullName());
         rs = ps.executeQuery();
         // Reports -1 only if the count query returns no row at all.
         if (!rs.next())
            return -1;
         return rs.getInt(1);
      } catch (SQLException e) {
         throw new NmeException(e);
      } finally {
         SqlUtils.safeResultSetClose(rs);
         SqlUtils.safeStatementClose(ps);
         SqlUtils.safeConnectionClose(c);
      }
   }

   /**
    * Implements disposable iterable based on result set.
    */
   private static class FindResult implements INmeDisposableIterable<INmeTableRecord> {

      /**
       * This is the single cursor behind every iterator, so the rows can be walked only once, and
       * a second iterator continues where the first stopped.
       */
      private final ResultSet delegate;
      private final PreparedStatement ps;
      private final IConnection c;
      private final DbSimpleTable simpleTable;

      /**
       * Wraps result set as disposable iterable. Closes the supplied objects on dispose.
       * 
       * @param rs   result set
       * @param ps   prepared statement
       * @param c    connection
       * @param dbSimpleTable database table the rs is from
       */
      public FindResult(ResultSet rs, PreparedStatement ps, IConnection c, DbSimpleTable dbSimpleTable) {
         this.delegate = rs;
         this.ps = ps;
         this.c = c;
         this.simpleTable = dbSimpleTable;
      }

      @Override
      public void dispose() {
         // Releases the result set, statement and connection that find handed over.
         SqlUtils.safeResultSetClose(this.delegate);
         SqlUtils.safeStatementClose(this.ps);
         SqlUtils.safeConnectionClose(this.c);
      }

      @Override
      public Iterator<INmeTableRecord> iterator() {
         return new AbstractLazyIterator<INmeTableRecord>() {

            @Override
            protected INmeTableRecord loadNextElement() {
               try {
                  // Returns null once the result set has no more rows.
                  if (!delegate.next())
                     return null;
                  return simpleTable.makeRecord(delegate);
               } catch (SQLException e) {
                  // The iterator method cannot throw checked exceptions, so SQL errors are wrapped
                  // unchecked.
                  throw new WrappingRuntimeException(e);
               }
            }
         };
      }

   }

   /**
    * Prepares one UPDATE statement for a fixed column list in the caller's order. columnInfos
    * keeps that same order, so the updater can bind positionally, with the key last. The
    * transactional connection stays open until the updater is disposed; if preparation fails, both
    * the statement and the connection are closed here.
    */
   @Override
   public DbSimpleTableUpdater createUpdater(Collection<String> columnNames) throws NmeException {
      StringBuilder sbc = new StringBuilder();
      List<DbColInfo> columnInfos = new ArrayList<>(columnNames.size());
      for (String columnName : columnNames) {
         DbColInfo columnInfo = this.table.getColumnInfo(columnName);
         columnInfos.add(columnInfo);
         if (sbc.length() > 0)
            sbc.append(", ");
         sbc.append(columnName).append(" = ?");
      }

      String sql = "update " + this.table.getFullName() + " set " + sbc.toString() + " where " + this.table.getPkColumn() + " = ?";
      IConnection c = null;
      PreparedStatement ps = null;
      try {
         c = dataSource.getTransactionalConnection();
         ps = c.prepareStatement(sql);
         return new DbSimpleTableUpdater(c, ps, columnInfos);
      } catch (SQLException e) {
         SqlUtils.safeStatementClose(ps);
         SqlUtils.safeConnectionClose(c);
         throw new NmeException(e);
      }
   }

   /**
    * This is an inner class because it reads the enclosing table's name and key type.
    */
   private class DbSimpleTableUpdater implements INmeSimpleTableUpdater {
      private final IConnection connection;
      private final PreparedStatement ps;
      private final List<DbColInfo> columns2update;
      /**
       * Counts the records added so far, and drives when batches are executed and when commits
       * happen.
       */
      private long count;

      public DbSimpleTableUpdater(IConnection connection, PreparedStatement ps, List<DbColInfo> columns2update) {
         this.connection = connection;
         this.ps = ps;
         this.columns2update = columns2update;
      }

      @Override
      public void addRecordUpdate(Object pkValue, Map<String, Object> dataMap) throws NmeException {
         // The count is incremented before binding, so a rejected record still counts toward the
         // batch and commit thresholds.
         count++;
         try {
            int p = 1;
            for (DbColInfo col2update : columns2update) {
               // All configured columns are always bound, so a key missing from dataMap sets that
               // column to null.
               Object value = dataMap.get(col2update.name);
               if (col2update.dataType == EntityColumnType.STRING && value != null && col2update.maxSize > 0
                  && ((String) value).length() > col2update.maxSize) {
                  throw new SQLException(MessageFormat.format("String value too large for column. Table = {0}, column = {1}, data length = {2}",
                     table.getFullName(), col2update.name, col2update.maxSize));

               }
               DbHelper.setParameter(ps, p++, col2update.dataType, value);
            }
            DbHelper.setParameter(ps, p, table.getColumnType(table.getPkColumn()), pkValue);
            ps.addBatch();
            // Example with 250 records: batches run at 100 and 200, nothing is committed yet, and
            // 50 remain pending until finish; at 1000, the batch runs before the commit.
            if (count % 100 == 0)
               ps.executeBatch();
            if (count % 1000 == 0)
               connection.commitTransaction();
         } catch (SQLException e) {
            throw new NmeException(e);
         }
      }

      @Override
      public void finish() throws NmeException {
         try {
            // Sends the remaining batch and commits; the connection still has to be released
            // through dispose afterwards.
            ps.executeBatch();
            connection.commitTransaction();
         } catch (SQLException e) {
            throw new NmeException(e);
         }
      }

      @Override
      public void dispose() throws Exception {
         // Performs no commit, so work after the last commit relies on finish having been called
         // first.
         SqlUtils.safeStatementClose(ps);
         SqlUtils.safeConnectionClose(connection);
      }
   }
}
