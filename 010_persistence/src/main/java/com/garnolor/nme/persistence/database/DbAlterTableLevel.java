/*
 * Parses a comma-separated option string once, in the constructor, into two immutable flags, and
 * keeps the raw string so that toString gives back exactly the input.
 */
package com.garnolor.nme.persistence.database;

/**
 * <p>
 * Holder of parsed alter table configuration options.
 */
public class DbAlterTableLevel {

  public static final String ADD_COLUMNS = "addColumns";
  public static final String ALTER_COLUMNS_ALTER = "alterColumnsAlter";


  private final boolean addColumns;
  private final boolean alterColumnAlter;
  private final String alterTableOptions;

  public DbAlterTableLevel(String alterTableOptions) {
    this.alterTableOptions = alterTableOptions;

    // Tokens are not trimmed, so "addColumns, alterColumnsAlter" sets only addColumns. Unknown or
    // repeated tokens are ignored, an empty string leaves both flags false, and a null argument
    // fails here with NullPointerException.
    String[] options = alterTableOptions.split(",");
    boolean tmpAddColumns = false;
    boolean tmpAlterColumnsAlter = false;

    for (String option : options) {
      if (ADD_COLUMNS.equals(option)) {
        tmpAddColumns = true;
      } else if (ALTER_COLUMNS_ALTER.equals(option)) {
        tmpAlterColumnsAlter = true;
      }
    }

    this.addColumns = tmpAddColumns;
    this.alterColumnAlter = tmpAlterColumnsAlter;
  }

  public boolean isAddColumns() {
    return addColumns;
  }

  public boolean isAlterColumnAlter() {
    return alterColumnAlter;
  }

  @Override
  public String toString() {
    return alterTableOptions;
  }
}
