package com.ixdaro.database.clickhouse.internal.query.reader;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.clickhouse.client.api.data_formats.ClickHouseBinaryFormatReader;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Base for readers bound to one column: the index selects the value to read and the name appears
 * in error messages.
 */
@RequiredArgsConstructor
public abstract class ASingleColumnReader implements IClickhouseRecordReader {

  /** Error message when trying to read a null primitive value. */
  private static final String NULL_PRIMITIVE_READING_ERROR =
      "Wrong reader usage. Reader tried to read a primitive value which was null at column %d";

  /** Column index. */
  @Getter private final int index;

  @Getter private final String name;

  /**
   * Reads the raw value at this reader's index from the current row. A null column value comes
   * back as null.
   */
  protected Object getValue(final ClickHouseBinaryFormatReader clickhouseReader) {
    return clickhouseReader.readValue(index);
  }

  /**
   * Checks that the read value is not null at the current index.
   *
   * @param clickhouseReader reader to check
   * @throws IxdaRoRuntimeException if the value is null and should not.
   * @see ASingleColumnReader#NULL_PRIMITIVE_READING_ERROR
   */
  public void ensurePrimitiveNotNull(final ClickHouseBinaryFormatReader clickhouseReader) {
    // The message reports the column index, not its name.
    if (this.getValue(clickhouseReader) == null) {
      final String message = NULL_PRIMITIVE_READING_ERROR.formatted(index);
      throw new IxdaRoRuntimeException(message);
    }
  }

  /**
   * Creates a nicer error message for the UnsupportedOperationException thrown by readers.
   *
   * @param typeString name of the type for which no reading was possible on this column
   * @param clickhouseReader reader
   * @return exception to throw
   */
  @Override
  public UnsupportedOperationException createUnsupportedOperationException(
      final String typeString, final ClickHouseBinaryFormatReader clickhouseReader) {
    // The message names the column and the concrete reader class, so it shows which subclass lacks
    // support for the type.
    return new UnsupportedOperationException(
        "Cannot read '"
            + typeString
            + "' value for column "
            + this.name
            + " from an instance of "
            + this.getClass().getSimpleName());
  }
}
