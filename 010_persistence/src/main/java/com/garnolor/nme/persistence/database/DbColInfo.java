package com.garnolor.nme.persistence.database;

import com.garnolor.nme.core.model.EntityColumnType;

/**
 * <p>
 * Definition of a column in the db.
 */
public class DbColInfo {
  public final String name;
  public final EntityColumnType dataType;
  /**
   * Always -1 when created by DbDataset.
   */
  public final int maxSize;

  public DbColInfo(String name, EntityColumnType type, int maxSize) {
    this.name = name;
    this.dataType = type;
    this.maxSize = maxSize;
  }
}
