package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.tech.jdbc.internal.read.JsonDoubleArrayReader;

/**
 * Reads a JSON array of numbers into a vector.
 */
public class JsonDoubleArrayResultSetReader extends AJsonArrayResultSetReader {

  public JsonDoubleArrayResultSetReader(final int index) {
    super(index, new JsonDoubleArrayReader());
  }
}
