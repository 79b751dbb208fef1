package com.garnolor.nme.persistence.database;

import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.persistence.ExpectedDataSize;
import com.garnolor.nme.core.persistence.INmePersistentColumn;
import com.garnolor.nme.core.persistence.INmePersistentDataset;
import com.garnolor.nme.core.persistence.INmePersistentTable;
import com.garnolor.nme.core.persistence.INmePersistentTransaction;
import com.garnolor.nme.core.persistence.INmeTableAccessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * <p>
 * Definition of a db dataset. No physical resources are opened.
 */
public class DbDataset implements INmePersistentDataset {
  private final String name;

  private final DbColInfo[] columns;
  private final Map<String, DbColInfo> typeMap;

  private final List<IDatasetPart> templateParts;

  /**
   * <p>
   * Create definition. This must not open any external resources and must be instantiable without external connection.
   *
   * @param name         name of this dataset
   * @param columns      list of columns in this dataset
   * @param sqlTemplate  original template with placeholders (entity names) surrounded by '$'
   * @param placeHolders lookup of table placeholders in the template
   *
   * @throws NmeException
   */
  public DbDataset(String name,
                   List<INmePersistentColumn> columns,
                   String sqlTemplate,
                   Function<String, INmePersistentTable> placeHolders)
      throws NmeException {
    AssertUtil.assertNotNull(name, "no dataset name given");

    this.name = name;
    this.columns = columns.stream()
        .map(c -> new DbColInfo(c.getName(), c.getType(), -1))
        .toArray(DbColInfo[]::new);
    // Column names must be unique; a duplicate name makes Collectors.toMap throw
    // IllegalStateException.
    typeMap = Arrays.stream(this.columns)
        .collect(Collectors.toMap(c -> c.name, c -> c));
    templateParts = parseTemplate(sqlTemplate, placeHolders);
  }

  public String getName() {
    return name;
  }

  public DbColInfo[] getColumns() {
    return columns.clone();
  }

  /**
   * Throws NullPointerException for a name that is not a column of this dataset.
   */
  EntityColumnType getColumnType(String columnName) {
    return typeMap.get(columnName).dataType;
  }

  /**
   * @return parts of the template
   */
  public List<IDatasetPart> getTemplateParts() {
    return templateParts;
  }

  List<IDatasetPart> parseTemplate(String sqlTemplate, Function<String, INmePersistentTable> placeHolders)
      throws NmeException {
    // Split on '$' makes even indexes plain SQL and odd indexes entity names. For example "a $T$
    // b" gives ["a ", "T", " b"]. Trailing empty strings are dropped, so a template ending in
    // "$T$" still has T at an odd index. An unmatched '$' turns the remaining text into an entity
    // name.
    String[] templateParts = sqlTemplate.split("\\$");
    List<IDatasetPart> datasetParts = new ArrayList<>();

    for (int i = 0; i < templateParts.length; i++) {
      if (i % 2 == 0) {
        datasetParts.add(new DatasetSqlPart(templateParts[i]));
      } else {
        INmePersistentTable table = placeHolders.apply(templateParts[i]);
        if (table == null) {
          // Failing here stops construction, so every placeholder must resolve before the dataset
          // exists.
          throw new NmeException("Unknown entity " + templateParts[i] + " in dataset " + name);
        }
        datasetParts.add(new DatasetTablePart(table));
      }
    }

    return datasetParts;
  }

  /**
   * <p>
   * Part of template (normal text, entity...).
   */
  interface IDatasetPart {
    /**
     * <p>
     * Append my part to the sql.
     *
     * @param sqlBuilder destination buffer
     * @param transaction current transaction
     *
     * @throws NmeException
     */
    void append(StringBuilder sqlBuilder, INmePersistentTransaction transaction) throws NmeException;
  }

  /**
   * <p>
   * One part of the template - used directly.
   */
  static class DatasetSqlPart implements IDatasetPart {
    private final String sql;

    public DatasetSqlPart(String sql) {
      this.sql = sql;
    }

    public void append(StringBuilder sqlBuilder, INmePersistentTransaction transaction) {
      sqlBuilder.append(sql);
    }
  }

  /**
   * <p>
   * One part of the template - placeholder of the entity.
   */
  static class DatasetTablePart implements IDatasetPart {
    private final INmePersistentTable table;

    public DatasetTablePart(INmePersistentTable table) {
      this.table = table;
    }

    public void append(StringBuilder sqlBuilder, INmePersistentTransaction transaction)
        throws NmeException {

      INmeTableAccessor tableAccessor = transaction.getTableAccessor(table);

      // The table is wrapped in parentheses so its select can stand in for the placeholder as a
      // derived table. The select is built when the SQL is assembled, against the given
      // transaction, so the text can differ between transactions.
      sqlBuilder.append("(").append(
          tableAccessor.createSqlSelect(null, null, ExpectedDataSize.SMALL).getSelectStatement()
      ).append(")");
    }
  }

}
