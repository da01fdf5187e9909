/*
 * Base for readers whose single value is assembled from several result columns, given by their
 * column indices. Subclasses do the reading; this class only builds the exception for an
 * unsupported type. That exception names the indices and the concrete reader class. Lombok exposes
 * the index list through a getter.
 */
package com.ixdaro.database.clickhouse.private_.query.reader;

import com.ixdaro.database.clickhouse.internal.query.reader.IClickhouseRecordReader;
import com.clickhouse.client.api.data_formats.ClickHouseBinaryFormatReader;

import java.util.List;

import lombok.Getter;

/**
 * A {@link IClickhouseRecordReader} reading from multiple columns.
 */
@Getter
public abstract class AMultiColumnsReader implements IClickhouseRecordReader {

  /**
   * The order of the indices sets the order of the values that subclasses produce.
   */
  private final List<Integer> indices;

  protected AMultiColumnsReader(List<Integer> indices) {
    this.indices = indices;
  }

  @Override
  public UnsupportedOperationException createUnsupportedOperationException(
      String typeString, ClickHouseBinaryFormatReader clickhouseReader) {
    return new UnsupportedOperationException(
        "Cannot read '"
            + typeString
            + "' value for columns with indices "
            + this.indices
            + " from an instance of "
            + this.getClass().getSimpleName());
  }
}
