/*
 * Base of the readers that combine several columns into one array. Subclasses call readNumber once
 * per position in their index list.
 */
package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Reads several numeric columns into one array; a null value reads as 0.
 */
public abstract class AMultiColumnResultSetReader implements IResultSetReader {

  protected final List<Integer> jdbcIndices;

  protected AMultiColumnResultSetReader(final List<Integer> jdbcIndices) {
    this.jdbcIndices = jdbcIndices;
  }

  protected Number readNumber(final ResultSet resultSet, final int position) {
    // position indexes jdbcIndices, not the result set: position 1 of [4, 7] reads column 7.
    final int jdbcIndex = jdbcIndices.get(position);
    try {
      final Object value = resultSet.getObject(jdbcIndex);
      // SQL NULL becomes 0. A non-null value that is not a Number fails with a ClassCastException.
      return value == null ? 0 : (Number) value;
    } catch (final SQLException e) {
      throw IResultSetReader.wrapError(e, resultSet, jdbcIndex);
    }
  }
}
