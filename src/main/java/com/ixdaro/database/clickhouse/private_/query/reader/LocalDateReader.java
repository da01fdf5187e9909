/*
 * Reads one column through the ClickHouse reader's getLocalDate and returns that LocalDate. The
 * return type of read is narrowed to match.
 */
package com.ixdaro.database.clickhouse.private_.query.reader;

import com.ixdaro.database.clickhouse.internal.query.reader.ASingleColumnReader;
import com.clickhouse.client.api.data_formats.ClickHouseBinaryFormatReader;

import java.time.LocalDate;

/**
 * Reads a date. Returns a LocalDate.
 *
 */
public class LocalDateReader extends ASingleColumnReader {
  public LocalDateReader(int index, String name) {
    super(index, name);
  }

  @Override
  public LocalDate read(ClickHouseBinaryFormatReader reader) {
    // The value from getLocalDate is returned unchanged, with no zone or time handling here.
    return reader.getLocalDate(getIndex());
  }
}
