/*
 * Describes one SQL query for reading table records: its select text, column count and primary-key
 * column, binding of parameters from a given index, flushing changes, and turning result rows into
 * table records.
 */
package com.garnolor.nme.core.model.batch;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.persistence.INmeTableRecord;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public interface INmeSqlSelect {

  int getColumnCount();

  String getPkColumn();

  String getSelectStatement();

  void flushChanges() throws NmeException;

  int setupParameters(PreparedStatement pstmt, int paramsIdx) throws SQLException;

  INmeTableRecord makeRecord(ResultSet rs, int cntr) throws SQLException;

}
