package com.ixdaro.database.sql.internal.jdbc;

import com.ixdaro.database.sql.internal.readers.IResponseByRowReader;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads a field from the current row of a JDBC result set.
 */
public interface IResultSetReader extends IResponseByRowReader<ResultSet> {

  @Override
  Object read(ResultSet resultSet);

  /**
   * @return the exception to throw when reading the column of that JDBC index failed
   */
  static IxdaRoRuntimeException wrapError(
      final SQLException exception, final ResultSet resultSet, final int jdbcIndex) {
    String column = String.valueOf(jdbcIndex);
    try {
      column = resultSet.getMetaData().getColumnLabel(jdbcIndex);
    } catch (final SQLException e) {
      exception.addSuppressed(e);
    }
    return new IxdaRoRuntimeException("Failed to read column " + column + " of the result", exception);
  }
}
