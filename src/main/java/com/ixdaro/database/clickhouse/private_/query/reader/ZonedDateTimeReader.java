package com.ixdaro.database.clickhouse.private_.query.reader;

import com.ixdaro.database.clickhouse.internal.query.reader.ASingleColumnReader;
import com.clickhouse.client.api.data_formats.ClickHouseBinaryFormatReader;

import java.time.ZonedDateTime;

/**
 * Reader of a single column as a {@link ZonedDateTime}.
 */
public class ZonedDateTimeReader extends ASingleColumnReader {

  /**
   * Constructor.
   *
   * @param index index of the read column
   * @param name name of the read column
   */
  public ZonedDateTimeReader(final int index, final String name) {
    super(index, name);
  }

  @Override
  public ZonedDateTime read(final ClickHouseBinaryFormatReader clickhouseReader) {
    // Reads by position, not by name, so the index given at construction must match the column's
    // place in the result.
    return clickhouseReader.getZonedDateTime(getIndex());
  }
}
