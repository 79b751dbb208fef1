package com.garnolor.nme.persistence.database;

import com.garnolor.dqc.commons.sql.IConnection;
import com.garnolor.nme.core.NmeException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;

/**
 * Helper class for calling large numbers of statements efficiently. The statement is accumulated via {@link #enlist(Object, Map)}.
 * When size reaches {@link #batchSize}, the batch is written.
 */
public abstract class DbStatementBatcher {
   protected final int batchSize;
   protected int count;
   protected PreparedStatement ps;

   public DbStatementBatcher(IConnection conn, int batchSize, String sql) throws SQLException {
      this.ps = conn.prepareStatement(sql);
      this.batchSize = batchSize;
   }

   /**
    * Sets all but PK parameters according to the sql statement.
    * 
    * @param ps
    *        prepared statement
    * @param pk
    *        PK
    * @param dataMap
    *        data map
    * @throws SQLException
    *         parameter setting failed
    */
   protected abstract void setParameters(PreparedStatement ps, Object pk, Map<String, Object> dataMap) throws SQLException;

   public void flush() throws SQLException {
      if (count > 0) {
         // Resetting before execution means a failing batch is not retried by a later flush.
         count = 0;
         ps.executeBatch();
      }
   }

   /**
    * Must be called exactly once.
    * 
    * @throws SQLException
    *         database problems
    */
   public void dispose() throws SQLException {
      ps.close();
   }

   public void enlist(Object pk, Map<String, Object> dataMap) throws SQLException, NmeException {
      setParameters(ps, pk, dataMap);
      ps.addBatch();
      // With a batchSize of 1 or less, every enlisted row is executed at once.
      if (++count >= batchSize) {
         flush();
      }
   }

}
