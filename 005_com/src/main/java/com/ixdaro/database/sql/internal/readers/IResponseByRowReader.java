package com.ixdaro.database.sql.internal.readers;

/**
 * Reads the value of a field from the current row of a response.
 *
 * @param <R> the type of the row source
 */
public interface IResponseByRowReader<R> {

  /** @return the value of the field in the current row */
  Object read(R row);
}
