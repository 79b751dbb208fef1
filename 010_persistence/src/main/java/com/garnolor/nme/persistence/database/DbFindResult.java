/*
 * Wraps an open result set and its statement as a disposable iterable. Each iterator advances the
 * shared cursor and converts one row on demand, so every iterator created moves the same cursor
 * and the rows can be walked only once. dispose closes the result set first and then the
 * statement.
 */
package com.garnolor.nme.persistence.database;

import com.garnolor.dqc.commons.iterator.AbstractLazyIterator;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.dqc.commons.util.sql.SqlUtils;
import com.garnolor.nme.core.INmeDisposableIterable;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

class DbFindResult<T> implements INmeDisposableIterable<T> {
  private final ResultSet rs;
  private final PreparedStatement ps;
  private final IDbResultConvertor<T> convertor;

  public DbFindResult(ResultSet rs, PreparedStatement ps, IDbResultConvertor<T> convertor) {
    this.rs = rs;
    this.ps = ps;
    this.convertor = convertor;
  }

  @Override
  public void dispose() {
    SqlUtils.safeResultSetClose(rs);
    SqlUtils.safeStatementClose(ps);
  }

  @Override
  public Iterator<T> iterator() {
    return new AbstractLazyIterator<T>() {
      @Override
      protected T loadNextElement() {
        try {
          if (!rs.next()) {
            return null;
          }
          return convertor.convert(rs);
        } catch (SQLException e) {
          // The SQLException is wrapped unchecked because loadNextElement declares no checked
          // exceptions.
          throw new WrappingRuntimeException(e);
        }
      }
    };
  }

  @FunctionalInterface
  interface IDbResultConvertor<T> {
    T convert(ResultSet rs) throws SQLException;
  }
}
