package com.ixdaro.database.sql.internal.readers;

/**
 * Reads the value of a field at a position of a columnar response.
 */
public interface IResponseReader {

  /** @return the value at that position */
  Object read(int position);
}
