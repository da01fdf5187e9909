package com.ixdaro.database.sql.internal.readers;

/**
 * Creates the reader of a field from what locates its columns in a response (column indices,
 * vectors...).
 *
 * @param <T> what locates the columns
 */
@FunctionalInterface
public interface IResponseReaderCreator<T> {

  /** @return the reader (an {@link IResponseReader} or an {@link IResponseByRowReader}) */
  Object apply(T columns);
}
