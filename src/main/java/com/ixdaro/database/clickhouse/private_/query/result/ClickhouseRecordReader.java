package com.ixdaro.database.clickhouse.private_.query.result;

import com.ixdaro.database.clickhouse.internal.query.reader.IClickhouseRecordReader;
import com.ixdaro.tech.records.api.IRecordAcceptor;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.internal.impl.ARecordReader;
import com.clickhouse.client.api.data_formats.ClickHouseBinaryFormatReader;

import java.util.List;

/**
 * Reader for a result set from clickhouse
 *
 */
public class ClickhouseRecordReader extends ARecordReader {

  /** List of readers. One per column. */
  private final List<IClickhouseRecordReader> readers;

  /** The table that is read. */
  private final ClickHouseBinaryFormatReader clickhouseReader;

  /** The format */
  private final IRecordFormat recordFormat;

  /**
   * @param readers List of readers. One per column.
   * @param recordFormat The format of the records.
   * @param clickhouseReader The table that is read.
   */
  public ClickhouseRecordReader(
      final List<IClickhouseRecordReader> readers,
      final IRecordFormat recordFormat,
      ClickHouseBinaryFormatReader clickhouseReader) {
    // The underlying reader is never advanced here. Every call reads whichever row it currently
    // points at.
    super();
    this.readers = readers;
    this.clickhouseReader = clickhouseReader;
    this.recordFormat = recordFormat;
  }

  @Override
  public boolean isNull(int position) {
    // This decodes the value completely just to test it for null, so isNull followed by read
    // decodes the same value twice.
    return readers.get(position).read(clickhouseReader) == null;
  }

  @Override
  public Object read(int position) {
    // The position indexes the readers list, so that list must follow the order of the record
    // format fields.
    return readers.get(position).read(clickhouseReader);
  }

  @Override
  public boolean readBoolean(int position) {
    return readers.get(position).readBoolean(clickhouseReader);
  }

  @Override
  public int readInt(int position) {
    return readers.get(position).readInt(clickhouseReader);
  }

  @Override
  public long readLong(int position) {
    return readers.get(position).readLong(clickhouseReader);
  }

  @Override
  public double readDouble(int position) {
    return readers.get(position).readDouble(clickhouseReader);
  }

  @Override
  public float readFloat(int position) {
    return readers.get(position).readFloat(clickhouseReader);
  }

  @Override
  public IRecordFormat getFormat() {
    return this.recordFormat;
  }

  @Override
  public void transfer(IRecordAcceptor acceptor) {
    // in the order of the record format
    for (int i = 0; i < this.recordFormat.getFieldCount(); i++) {
      // Every field in the format must have a reader at the same index, or the lookup fails with
      // an IndexOutOfBoundsException.
      acceptor.write(i, read(i));
    }
  }

  @Override
  public boolean equals(Object other) {
    return super.equals(other);
  }

  @Override
  public int hashCode() {
    return super.hashCode();
  }
}
