/*
 * Gives the columns that may be read and the search conditions that limit which records may be
 * read.
 */
package com.garnolor.nme.core.security;

import com.garnolor.nme.core.persistence.NmeSearchParameters;

import java.util.Set;

public interface INmeSecurityReadRestrictions {

  /**
   * Both getters throw, so callers must detect NO_ACCESS before asking it for columns or records.
   */
  INmeSecurityReadRestrictions NO_ACCESS = new INmeSecurityReadRestrictions() {

    @Override
    public Set<String> getColumns() {
      throw new UnsupportedOperationException("NO_ACCESS means no access!");
    }

    @Override
    public NmeSearchParameters getRecordRestrictions() {
      throw new UnsupportedOperationException("NO_ACCESS means no access!");
    }
  };

  /**
   * Null means no limit, so a null column set or a null record restriction grants everything
   * rather than nothing.
   */
  Set<String> ALL_COLUMNS = null;
  NmeSearchParameters ALL_RECORDS = null;

  INmeSecurityReadRestrictions FULL_ACCESS = new INmeSecurityReadRestrictions() {

    @Override
    public Set<String> getColumns() {
      return ALL_COLUMNS;
    }

    @Override
    public NmeSearchParameters getRecordRestrictions() {
      return ALL_RECORDS;
    }
  };

  Set<String> getColumns();

  NmeSearchParameters getRecordRestrictions();
}
