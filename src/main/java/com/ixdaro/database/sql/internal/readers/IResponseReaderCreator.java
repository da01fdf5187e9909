package com.ixdaro.database.sql.internal.readers;

/**
 * Creates the reader of a field from what locates its columns in a response (column indices,
 * vectors...).
 *
 * @param <T> what locates the columns
 */
@FunctionalInterface
public interface IResponseReaderCreator<T> {

  /** @return the reader of the field */
  IResponseReader apply(T columns);
}
