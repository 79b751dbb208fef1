/*
 * Applies column maximum lengths to string values for one table, either truncating them or raising
 * SQLException, depending on a runtime flag read once into TRIM. When trimming, limitString counts
 * each truncation and records the longest original length per column, and finish then logs these
 * as warnings. finish must therefore be called after all of the table's values have passed
 * through.
 */
package com.garnolor.nme.persistence.database;

import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLogger;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLoggerFactory;
import com.garnolor.nme.core.params.NmeRuntimeParameters;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * When string is too large to fit db column, it can either be trimmed or not trimmed. If trimmed, will log
 */
public class DbStringLimiter {
   private static final boolean TRIM = NmeRuntimeParameters.TRIM_TOO_LONG_STRINGS;
   private final String tableName;
   private long count;
   /**
    * This map is null unless trimming is enabled, and only trimming code touches it.
    */
   private final Map<String, Integer> maxSizes;

   public DbStringLimiter(String tableName) {
      this.tableName = tableName;
      if (TRIM)
         maxSizes = new HashMap<>();
      else
         maxSizes = null;
   }

   public void finish() {
      if (TRIM) {
         if (count > 0) {
            SemanticLogger logger = SemanticLoggerFactory.getLogger(DbStringLimiter.class);

            logger.messageId(MessageFormat.format("Table {0} had {1} occurences(s) of trimming String value.", tableName, count)).warn();
            for (Map.Entry<String, Integer> entry : maxSizes.entrySet()) {
               logger.messageId(MessageFormat.format("Column = {0}, max length encountered = {1}", entry.getKey(), entry.getValue())).warn();
            }
         }
      }
   }

   public Object limitString(DbColInfo ci, Object value) throws SQLException {
      // value must be a non-null String.
      int length = ((String) value).length();
      if (length > ci.maxSize) {
         if (TRIM) {
            count++;
            // Keeps the largest original length seen per column; for example, with maxSize 5,
            // "abcdefgh" returns "abcde" and records 8.
            this.maxSizes.compute(ci.name, (k, v) -> v == null ? length : Math.max(v, length));
            return ((String) value).substring(0, ci.maxSize);
         } else
            throw new SQLException(MessageFormat.format("String value too large for column. Table = {0}, column = {1}, data length = {3} > size = {2}", tableName,
                                                        ci.name, ci.maxSize, ((String) value).length()));
      }
      return value;
   }

}
