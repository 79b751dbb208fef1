package com.garnolor.nme.core.plugin.history;

import com.garnolor.nme.core.INmeAdaptable;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeColumnBase;
import com.garnolor.nme.core.persistence.INmePersistenceLayer;
import com.garnolor.nme.core.persistence.INmePersistentColumn;
import com.garnolor.nme.core.persistence.INmePersistentTable;

import java.util.List;

/**
 * Base history entity interface.
 */
public interface INmeHistoryEntity extends INmeAdaptable {

  /**
   * Column names shared by all history tables; NmeHistoryTimeQuery filters on the valid-from and
   * valid-to columns.
   */
  String COLUMN_ID = "id";
  String COLUMN_FORMAT_ID = "format_id";
  String COLUMN_SOURCE_ID = "source_id";
  String COLUMN_VALID_FROM = "eng_valid_from";
  String COLUMN_VALID_TO = "eng_valid_to";
  String COLUMN_ACTIVE = "eng_active";
  String COLUMN_BLOB = "eng_blob";
  String COLUMN_ORIGIN_ID = "eng_origin";
  String COLUMN_SOURCE_SYSTEM = "eng_source_system";
  String COLUMN_SOURCE_TIMESTAMP = "eng_source_timestamp";

  /**
   * Initialize persistence.
   * 
   * @param persistenceLayer persistence layer
   * @throws NmeException
   */
  void initPersistence(INmePersistenceLayer persistenceLayer) throws NmeException;

  /**
   * Get history entity name.
   * 
   * @return entity name
   */
  String getName();

  /**
   * Get table representing records of history entity.
   * 
   * @return table
   */
  INmePersistentTable getTable() ;

  /**
   * Get table holding valid from dates of batch history.
   * 
   * @return table with valid from dates
   */
  INmePersistentTable getValidFromTable() ;

  /**
   * Get entity columns.
   * 
   * @return list of columns
   */
  List<INmeHistoryColumn> getColumns() ;

  /**
   * Get only column marked as 'traced' (part of change tracking).
   * @return list of traced columns
   */
  List<String> getColumnsTraced() ;

  /**
   * Get only searchable columns, which can be queried on.
   * 
   * @return list of searchable columns
   */
  List<INmeHistoryColumn> getColumnsSearchable() ;

  /**
   * Is this entity corresponding to an instance entity?
   * 
   * @return is instance entity
   */
  boolean isInstance();

  /**
   * Column of a history entity, provides combined meta data of engine column and persistence column.
   */
  public interface INmeHistoryColumn extends INmeColumnBase, INmePersistentColumn {

    /**
     * Indicates whether this column is traced in history.
     * 
     * @return true, if this column is traced in history
     */
    boolean isTraced();

    /**
     * Indicates whether this column is searchable in history.
     * 
     * @return true, if this column is searchable in history
     */
    boolean isSearchable();
  }
}
