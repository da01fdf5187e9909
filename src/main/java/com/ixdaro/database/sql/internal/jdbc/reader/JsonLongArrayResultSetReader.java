package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.tech.jdbc.internal.read.JsonLongArrayReader;

/**
 * Reads a JSON array of numbers into a vector.
 */
public class JsonLongArrayResultSetReader extends AJsonArrayResultSetReader {

  public JsonLongArrayResultSetReader(final int index) {
    super(index, new JsonLongArrayReader());
  }
}
