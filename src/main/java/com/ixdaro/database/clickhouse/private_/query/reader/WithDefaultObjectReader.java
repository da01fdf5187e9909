package com.ixdaro.database.clickhouse.private_.query.reader;

import com.ixdaro.database.clickhouse.internal.query.reader.IClickhouseRecordReader;
import com.clickhouse.client.api.data_formats.ClickHouseBinaryFormatReader;

/**
 * An object reader that takes a default value if the wrapped reader returns {@code null}.
 */
public class WithDefaultObjectReader implements IClickhouseRecordReader {

  /** The wrapped object reader. */
  private final IClickhouseRecordReader reader;
  /** The default value to return if the wrapped reader returns {@code null}. */
  private final Object defaultValue;

  /**
   * Creates an object reader that takes a default value if the wrapped reader returns {@code null}.
   *
   * @param reader wrapped object reader
   * @param defaultValue default value to return if the wrapped reader returns {@code null}
   */
  public WithDefaultObjectReader(IClickhouseRecordReader reader, Object defaultValue) {
    this.reader = reader;
    this.defaultValue = defaultValue;
  }

  @Override
  public Object read(final ClickHouseBinaryFormatReader clickhouseReader) {
    // Unlike the primitive wrappers, no presence check is made first: the wrapped reader always
    // runs, and any null it returns is replaced.
    Object value = reader.read(clickhouseReader);
    // A null default still yields null here.
    return value == null ? defaultValue : value;
  }

  @Override
  public UnsupportedOperationException createUnsupportedOperationException(
      final String typeString,
      final ClickHouseBinaryFormatReader response) {
    // Delegated so the exception is built by the reader that actually reads the data.
    return reader.createUnsupportedOperationException(typeString, response);
  }
}
