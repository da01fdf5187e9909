package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.sql.ResultSet;

/**
 * Rejects the primitive arrays read from JSON that hold a null element.
 */
public class JsonArrayStrictPrimitiveResultSetReader extends ASingleResultSetReader {

  private final ASingleResultSetReader reader;

  private JsonArrayStrictPrimitiveResultSetReader(final ASingleResultSetReader reader) {
    super(reader.getIndex());
    this.reader = reader;
  }

  /** @return the reader checking the arrays of the given reader */
  public static ASingleResultSetReader wrap(final ASingleResultSetReader reader) {
    return new JsonArrayStrictPrimitiveResultSetReader(reader);
  }

  @Override
  public Object read(final ResultSet resultSet) {
    final Object value = reader.read(resultSet);
    if (value instanceof Object[] array) {
      for (final Object element : array) {
        if (element == null) {
          throw new IxdaRoRuntimeException(
              "Null element in a primitive array of column " + getIndex());
        }
      }
    }
    return value;
  }
}
