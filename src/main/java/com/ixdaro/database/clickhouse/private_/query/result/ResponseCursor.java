/*
 * Exposes a ClickHouse query response as a forward-only record cursor, one row at a time. The
 * static factory turns the result model into a plain record format and per-field readers, then
 * builds the cursor over the response's binary reader. Moving the cursor advances that shared
 * reader, and the single record reader always reads whichever row it is on. The cursor owns the
 * response: closing the cursor closes it, and most calls fail once it is closed.
 */
package com.ixdaro.database.clickhouse.private_.query.result;

import com.ixdaro.database.clickhouse.internal.query.reader.IClickhouseRecordReader;
import com.ixdaro.database.clickhouse.private_.query.ClickhouseQueryUtil;
import com.ixdaro.database.clickhouse.private_.query.ClickhouseResponse;
import com.ixdaro.database.internal.query.DatabaseQueryUtil;
import com.ixdaro.database.internal.query.PlainToDictionarizedCursorAdapter;
import com.ixdaro.database.sql.internal.query.resolution.SqlResolvedSelectionField;
import com.ixdaro.database.sql.internal.query.resolution.SqlResultModel;
import com.ixdaro.database.sql.internal.schema.SqlSchemaHelper;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;
import com.ixdaro.tech.records.api.ICursor;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.api.IWritableRecordBlock;
import com.ixdaro.tech.records.internal.cursor.ACursor;
import com.clickhouse.client.api.data_formats.ClickHouseBinaryFormatReader;

import java.util.List;

public class ResponseCursor extends ACursor {

  /**
   * Owned by this cursor once constructed; its closed state is what ensureOpen checks.
   */
  private final ClickhouseResponse response;
  /**
   * Shared with recordReader, so advancing it here changes what getRecord returns.
   */
  private final ClickHouseBinaryFormatReader reader;

  /**
   * Zero-based index of the current row; -1 means next has not yet succeeded.
   */
  private int rowNumber;

  private final IRecordFormat format;

  /**
   * One reusable reader for every row, not a snapshot: a record obtained before calling next shows
   * the new row afterwards.
   */
  private final ClickhouseRecordReader recordReader;

  /**
   * Private so that every cursor comes from fromResponse, which resolves the format and readers
   * that match the response.
   */
  private ResponseCursor(
      final ClickhouseResponse response,
      final IRecordFormat format,
      final List<IClickhouseRecordReader> readers) {
    this.response = response;
    this.reader = response.getReader();
    // The first successful next brings this to 0, so row numbers match read order.
    this.rowNumber = -1;

    this.format = format;

    // Readers are applied in the order of the record format's fields.
    this.recordReader = new ClickhouseRecordReader(readers, format, reader);
  }

  /**
   * Creates a new ResponseCursor from a ClickhouseResponse.
   *
   * @param response the response to read from.
   * @param resultModel the result model to transform the response values into cursor values.
   * @return a new ResponseCursor from the response
   */
  public static ICursor fromResponse(
      ClickhouseResponse response, SqlResultModel resultModel, boolean dictionarizedValues) {

    // Field types are taken in selection order, so the plain format lists fields in the same order
    // as the resolved readers.
    var fieldTypes =
        resultModel.getSelectionFields().stream().map(SqlResolvedSelectionField::getType).toList();
    final IRecordFormat plainRecordFormat;
    final List<IClickhouseRecordReader> readers;
    try {
      plainRecordFormat = SqlSchemaHelper.getPlainRecordFormat(fieldTypes, resultModel);
      // Resolving readers reads the response schema, so it can fail when the result model and the
      // returned columns disagree.
      readers = ClickhouseQueryUtil.resolveReaders(response, resultModel);
    } catch (RuntimeException e) {
      // No cursor will own the response, so it is closed here.
      response.close();
      throw e;
    }

    // From here on the cursor owns the response, and closing the returned cursor or adapter is how
    // it gets released.
    var plainCursor = new ResponseCursor(response, plainRecordFormat, readers);

    // With dictionarized values, the plain cursor is wrapped and values are translated through
    // dictionaries built from the result model; otherwise the plain cursor is returned as is.
    if (dictionarizedValues) {
      var dictionaryProvider = DatabaseQueryUtil.buildDictionaryProvider(resultModel);
      return new PlainToDictionarizedCursorAdapter(plainCursor, dictionaryProvider);
    } else {
      return plainCursor;
    }
  }

  @Override
  public boolean hasNext() {
    // No open check here, unlike next, so this asks the reader directly even after close.
    return reader.hasNext();
  }

  @Override
  public boolean next() {
    // Fails fast on a closed response before touching the reader.
    ensureOpen();
    if (hasNext()) {
      reader.next();
      // Incremented only after the reader has moved, so the count never runs ahead of the data.
      rowNumber++;
      return true;
    } else {
      return false;
    }
  }

  @Override
  public int getCurrentRow() {
    ensureOpen();
    // Still -1 if called before the first successful next.
    return rowNumber;
  }

  @Override
  public IRecordFormat getRecordFormat() {
    return format;
  }

  @Override
  public IRecordReader getRecord() {
    ensureOpen();
    // Returns the same instance on each call; callers must copy values they want to keep across
    // next.
    return recordReader;
  }

  @Override
  public int transfer(
      IWritableRecordBlock<? extends IRecordReader> recordsBuffer,
      int[] rowsBuffer,
      int maxRows) {
    throw new UnsupportedOperationException("TODO");
  }

  @Override
  public void close() {
    // Closes the whole response, which makes later next, getCurrentRow and getRecord calls throw.
    response.close();
  }

  private void ensureOpen() {
    // Only the response's closed flag decides; reaching the end of the rows does not count as
    // closed.
    if (response.isClosed()) {
      throw new IxdaRoRuntimeException("Cannot operate on a closed response");
    }
  }
}
