// Stand-in for the host's JDBC value strategy of one data type: turns a value into what
// PreparedStatement.setObject takes.
package com.garnolor.dqc.io.jdbc;

public interface IJdbcIOStrategy {

    Object toSqlType(Object value);
}
