/*
 * Reads one column as an object, using the driver's conversion to the target class.
 */
package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads a column as an object of a class, with the driver's conversion.
 */
public class ObjectResultSetReader extends ASingleResultSetReader {

  private final Class<?> targetClass;

  public ObjectResultSetReader(final int index, final Class<?> targetClass) {
    super(index);
    this.targetClass = targetClass;
  }

  @Override
  public Object read(final ResultSet resultSet) {
    try {
      // Object.class means no conversion: plain getObject returns the driver's default mapping.
      // Any other class goes through getObject(index, class), and SQL errors are wrapped with the
      // column index.
      return targetClass == Object.class
          ? resultSet.getObject(getIndex())
          : resultSet.getObject(getIndex(), targetClass);
    } catch (final SQLException e) {
      throw IResultSetReader.wrapError(e, resultSet, getIndex());
    }
  }
}
