package com.ixdaro.database.sql.internal.readers;

/**
 * Reads the value of a field from the current row of a response.
 *
 * @param <R> the type of the row source
 */
public interface IResponseByRowReader<R> extends IResponseReader {

  /** @return the value of the field in the current row */
  Object read(R row);

  default boolean readBoolean(final R row) {
    return (Boolean) read(row);
  }

  default int readInt(final R row) {
    return ((Number) read(row)).intValue();
  }

  default long readLong(final R row) {
    return ((Number) read(row)).longValue();
  }

  default float readFloat(final R row) {
    return ((Number) read(row)).floatValue();
  }

  default double readDouble(final R row) {
    return ((Number) read(row)).doubleValue();
  }

  /** @return the exception thrown when the column cannot be read as that type */
  default UnsupportedOperationException createUnsupportedOperationException(
      final String typeString, final R row) {
    return new UnsupportedOperationException(
        getClass().getSimpleName() + " cannot read a " + typeString);
  }

  /** A row reader has no positions: it reads the current row ({@link #read(Object)}). */
  @Override
  default Object read(final int position) {
    throw new UnsupportedOperationException(
        getClass().getSimpleName() + " reads the current row of the response, not positions");
  }
}
