package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.tech.jdbc.internal.read.JsonObjectArrayReader;

/**
 * Reads a JSON array into a vector of objects of a class.
 */
public class JsonObjectArrayResultSetReader extends AJsonArrayResultSetReader {

  public JsonObjectArrayResultSetReader(final int index, final Class<?> elementClass) {
    super(index, new JsonObjectArrayReader(elementClass));
  }
}
