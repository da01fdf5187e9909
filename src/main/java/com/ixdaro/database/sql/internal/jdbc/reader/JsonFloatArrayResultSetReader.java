package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.tech.jdbc.internal.read.JsonFloatArrayReader;

/**
 * Reads a JSON array of numbers into a vector.
 */
public class JsonFloatArrayResultSetReader extends AJsonArrayResultSetReader {

  public JsonFloatArrayResultSetReader(final int index) {
    super(index, new JsonFloatArrayReader());
  }
}
