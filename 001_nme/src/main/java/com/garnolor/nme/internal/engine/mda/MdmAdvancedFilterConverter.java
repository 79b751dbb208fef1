/*
 * Turns an entity filter's advanced SQL condition into search parameters that hold one native
 * condition. The condition text is compiled against the given filter columns for the target
 * database type, and any compile error ends the call with an exception. The '?' markers in the
 * compiled text are then filled in order from the condition's columns. Each marker becomes either
 * an inlined column name or a bound parameter whose type comes from its Java value.
 */
package com.garnolor.nme.internal.engine.mda;

import com.garnolor.nme.core.mda.api.filter.IMdmEntityFilter;
import com.garnolor.nme.core.mda.api.filter.IMdmFilterColumn;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.persistence.DbParameter;
import com.garnolor.nme.core.persistence.NmeNativeCondition;
import com.garnolor.nme.core.persistence.NmeSearchParameters;
import com.garnolor.rdm.sql.parser.RdmCompilerColumnReplacer;
import com.garnolor.rdm.sql.parser.RdmExprDatabaseType;
import com.garnolor.rdm.sql.parser.RdmExprType;
import com.garnolor.rdm.sql.parser.RdmSqlCompiler;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * This class is a tool for converting advanced filter SQL conditions to valid NmeSearchParameters so
 * they can be used in queries to database.
 */
public class MdmAdvancedFilterConverter {
  /**
   * The placeholder rewrite pairs the i-th '?' of the compiled text with the i-th entry of
   * getSqlConditionColumns(), so both must come in the same order.
   */
  public static NmeSearchParameters checkAndGetSqlCondition(IMdmEntityFilter entityFilter, IMdmFilterColumn[] columnsArray, RdmExprDatabaseType dbType) {
    IMdmEntityFilter.IMdmSqlCondition sqlCondition = entityFilter.getSqlCondition();
    // Maps filter columns to their SQL names and expression types
    RdmCompilerColumnReplacer<IMdmFilterColumn> columnReplacer = new RdmCompilerColumnReplacer<IMdmFilterColumn>(true, true, new RdmCompilerColumnReplacer.IRdmCompilerColumnAdapter<IMdmFilterColumn>() {
      @Override
      public boolean hasName(IMdmFilterColumn column, String name) {
        // Matching uses String.equals, so names are compared case-sensitively.
        return column.getName().equals(name);
      }

      @Override
      public String getSqlName(IMdmFilterColumn column) {
        return column.getName();
      }

      @Override
      public RdmExprType getType(IMdmFilterColumn column) {
        // DAY and DATETIME both compile as DATETIME; any other column type throws a
        // RuntimeException with no message.
        switch (column.getType()) {
          case INTEGER:
            return RdmExprType.INTEGER;
          case LONG:
            return RdmExprType.LONG_INTEGER;
          case LONG_INT:
            return RdmExprType.BIG_INTEGER;
          case STRING:
            return RdmExprType.STRING;
          case BOOLEAN:
            return RdmExprType.BOOLEAN;
          case DAY:
          case DATETIME:
            return RdmExprType.DATETIME;
          case FLOAT:
            return RdmExprType.FLOAT;

          default:
            throw new RuntimeException();
        }
      }

      @Override
      public String getName(IMdmFilterColumn c) {
        return c.getName();
      }
    });
    RdmCompilerColumnReplacer.RdmCompilerColumnReplacerResult compile = columnReplacer.compile(sqlCondition.getCompiledSqlCondition(), columnsArray, true, dbType);
    String compiledExpression = compile.getCompiledExpression();
    // Only the first error goes into the message, and it is cast to RdmParserError to read its
    // text.
    if (compile.getErrors() != null) {
      String error = ((RdmSqlCompiler.RdmParserError) compile.getErrors().iterator().next()).getError();
      throw new RuntimeException("Error '" + error + "' when parsing '" + compile.getExpression() + "'.");
    }
    NmeSearchParameters searchParameters = new NmeSearchParameters();
    List<DbParameter> parameters = new ArrayList<>();
    String sql = changePlaceholderToColumnName(compiledExpression, sqlCondition.getSqlConditionColumns(), parameters);

    searchParameters.addParameter(new NmeNativeCondition(sql, parameters));
    return searchParameters;
  }

  private static String changePlaceholderToColumnName(String compiledExpression, List<IMdmEntityFilter.IMdmSqlConditionColumn> sqlConditionColumns, Collection<DbParameter> parameters) {
    StringBuilder stringBuilder = new StringBuilder();
    // The limit of -1 keeps trailing empty pieces, so "a = ? AND b > ?" splits into ["a = ", " AND
    // b > ", ""].
    String[] split = compiledExpression.split("\\?", -1);
    // Piece i comes before placeholder i, so the text needs at least as many '?' markers as there
    // are columns. With column A (value null) and column B (value 5), the pieces above give "a = A
    // AND b > ?" and one INTEGER parameter holding 5.
    for (int i = 0; i < sqlConditionColumns.size(); i++) {
      String s = split[i];
      stringBuilder.append(s);
      IMdmEntityFilter.IMdmSqlConditionColumn conditionColumn = sqlConditionColumns.get(i);
      Object value = conditionColumn.getValue();
      // A null value inlines the column name in place of a bound parameter, which also keeps null
      // out of getEntityTypeFromValue.
      if (value == null) {
        stringBuilder.append(conditionColumn.getName().getName());
      } else {
        stringBuilder.append("?");
        parameters.add(new DbParameter(getEntityTypeFromValue(value), value));
      }
    }
    stringBuilder.append(split[sqlConditionColumns.size()]);

    return stringBuilder.toString();
  }

  /**
   * Picks the type by Java class: Long gives LONG_INT, BigInteger gives LONG, Integer gives
   * INTEGER, String gives STRING, Date and its subclasses give DATETIME, Boolean gives BOOLEAN,
   * and BigDecimal gives FLOAT. Any other class, such as Double, throws.
   */
  private static EntityColumnType getEntityTypeFromValue(Object value) {
    if (value instanceof Long) {
      return EntityColumnType.LONG_INT;
    } else if (value instanceof BigInteger) {
      return EntityColumnType.LONG;
    } else if (value instanceof Integer) {
      return EntityColumnType.INTEGER;
    } else if (value instanceof String) {
      return EntityColumnType.STRING;
    } else if (value instanceof Date) {
      return EntityColumnType.DATETIME;
    } else if (value instanceof Boolean) {
      return EntityColumnType.BOOLEAN;
    } else if (value instanceof BigDecimal) {
      return EntityColumnType.FLOAT;
    } else {
      throw new RuntimeException("Impossible to translate data type to column type: " + value.getClass());
    }
  }


}
