/*
 * Holds dataset definitions as plain get/set beans: a layer owns an array of datasets, each with a
 * name, an SQL source, an array of columns and an optional detail. A column pairs a name with a
 * source name, a column type and an alwaysOrder string. The detail ties a dataset to an entity
 * type, a name, a master layer and an id column. No method checks or converts values; setters
 * store whatever they are given.
 */
package com.garnolor.nme.internal.engine.model.beans.dataset;

import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.shared.MdmEntityType;

public class DatasetLayerBean {

  /**
   * Defaults to an empty array so a layer with no datasets can be looped over without a null
   * check; passing null to the setter removes that guarantee.
   */
  private DatasetBean[] dataSets = new DatasetBean[0];

  public DatasetBean[] getDataSets() {
    return dataSets;
  }

  public void setDataSets(DatasetBean[] dataSets) {
    this.dataSets = dataSets;
  }

  public static class DatasetBean {

    private String name;

    private String sqlSource;

    private DatasetColumnBean[] columns = new DatasetColumnBean[0];

    /**
     * Unlike columns, detail has no default and stays null until set, so readers must expect a
     * dataset without one.
     */
    private DatasetDetailBean detail;

    public String getName() {
      return name;
    }

    public String getSqlSource() {
      return sqlSource;
    }

    public DatasetColumnBean[] getColumns() {
      return columns;
    }

    public DatasetDetailBean getDetail() {
      return detail;
    }

    public void setName(String name) {
      this.name = name;
    }

    public void setSqlSource(String sqlSource) {
      this.sqlSource = sqlSource;
    }

    public void setColumns(DatasetColumnBean[] columns) {
      this.columns = columns;
    }

    public void setDetail(DatasetDetailBean detail) {
      this.detail = detail;
    }
  }


  public static class DatasetColumnBean {
    private String name;
    /**
     * Kept apart from name, so a column can carry a name that differs from its source name.
     */
    private String sourceName;
    private EntityColumnType type;
    private String alwaysOrder;

    public String getName() {
      return name;
    }

    public String getSourceName() {
      return sourceName;
    }

    public EntityColumnType getType() {
      return type;
    }

    public String getAlwaysOrder() {
      return alwaysOrder;
    }

    public void setName(String name) {
      this.name = name;
    }

    public void setSourceName(String sourceName) {
      this.sourceName = sourceName;
    }

    public void setType(EntityColumnType type) {
      this.type = type;
    }

    public void setAlwaysOrder(String alwaysOrder) {
      this.alwaysOrder = alwaysOrder;
    }
  }

  public static class DatasetDetailBean {
    private MdmEntityType type;
    private String name;
    private String masterLayer;
    private String idColumn;

    public MdmEntityType getType() {
      return type;
    }

    public String getName() {
      return name;
    }

    public String getMasterLayer() {
      return masterLayer;
    }

    public String getIdColumn() {
      return idColumn;
    }

    public void setType(MdmEntityType type) {
      this.type = type;
    }

    public void setName(String name) {
      this.name = name;
    }

    public void setMasterLayer(String masterLayer) {
      this.masterLayer = masterLayer;
    }

    public void setIdColumn(String idColumn) {
      this.idColumn = idColumn;
    }
  }
}
