/*
 * Reads a date-time column as an Instant. A null value stays null, and any other value must be a
 * Temporal.
 */
package com.ixdaro.database.clickhouse.private_.query.reader;

import com.ixdaro.database.clickhouse.internal.query.reader.ASingleColumnReader;
import com.clickhouse.client.api.data_formats.ClickHouseBinaryFormatReader;

import java.time.Instant;
import java.time.temporal.Temporal;

/**
 * IRecordReader of a single instant field.
 *
 */
public class InstantReader extends ASingleColumnReader {

  public InstantReader(int index, String name) {
    super(index, name);
  }

  @Override
  public Instant read(ClickHouseBinaryFormatReader clickhouseReader) {
    Temporal temporal = (Temporal) clickhouseReader.readValue(getIndex());
    // Instant.from needs a temporal that fixes a point on the timeline, such as ZonedDateTime or
    // OffsetDateTime. A LocalDateTime would raise DateTimeException.
    return temporal == null ? null : Instant.from(temporal);
  }
}
