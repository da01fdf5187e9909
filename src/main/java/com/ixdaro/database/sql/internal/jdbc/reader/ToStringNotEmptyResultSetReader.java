package com.ixdaro.database.sql.internal.jdbc.reader;

import java.sql.ResultSet;

/**
 * Reads a column as text, an empty (or null) value replaced by a default.
 */
public class ToStringNotEmptyResultSetReader extends ASingleResultSetReader {

  private final ASingleResultSetReader reader;
  private final Object defaultValue;

  public ToStringNotEmptyResultSetReader(final ASingleResultSetReader reader, final Object defaultValue) {
    super(reader.getIndex());
    this.reader = reader;
    this.defaultValue = defaultValue;
  }

  @Override
  public Object read(final ResultSet resultSet) {
    final Object value = reader.read(resultSet);
    if (value == null || value.toString().isEmpty()) {
      return defaultValue;
    }
    return value.toString();
  }
}
