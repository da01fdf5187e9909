/*
 * Base of the readers of one text column holding a JSON array. The column's text goes to the given
 * array reader, which turns it into the returned value.
 */
package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;
import com.ixdaro.tech.jdbc.internal.read.IJdbcArrayToVectorReader;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads a column holding a JSON array (as text) into a vector.
 */
public abstract class AJsonArrayResultSetReader extends ASingleResultSetReader {

  private final IJdbcArrayToVectorReader arrayReader;

  protected AJsonArrayResultSetReader(final int index, final IJdbcArrayToVectorReader arrayReader) {
    super(index);
    this.arrayReader = arrayReader;
  }

  @Override
  public Object read(final ResultSet resultSet) {
    try {
      // SQL NULL comes back from getString as null and is passed straight to the array reader. SQL
      // errors are wrapped with the result set and the column index.
      return arrayReader.read(resultSet.getString(getIndex()));
    } catch (final SQLException e) {
      throw IResultSetReader.wrapError(e, resultSet, getIndex());
    }
  }
}
