package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.tech.jdbc.internal.read.JsonIntegerArrayReader;

/**
 * Reads a JSON array of numbers into a vector.
 */
public class JsonIntArrayResultSetReader extends AJsonArrayResultSetReader {

  public JsonIntArrayResultSetReader(final int index) {
    super(index, new JsonIntegerArrayReader());
  }
}
