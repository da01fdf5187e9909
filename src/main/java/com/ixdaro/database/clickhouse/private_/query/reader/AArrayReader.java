package com.ixdaro.database.clickhouse.private_.query.reader;

import com.ixdaro.database.clickhouse.internal.query.reader.ASingleColumnReader;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.clickhouse.client.api.data_formats.ClickHouseBinaryFormatReader;
import com.clickhouse.client.api.data_formats.internal.BinaryStreamReader;

import java.util.List;
import java.util.Objects;

/**
 * Abstract reader for arrays (<a
 * href="https://clickhouse.com/docs/en/sql-reference/data-types/array">Clickhouse array type</a>)
 *
 * @param <T> The type of values in the array
 */
public abstract class AArrayReader<T> extends ASingleColumnReader {

  /**
   * When true and the array is not empty, read uses the primitive accessor instead of the boxed
   * list.
   */
  private final boolean isPrimitiveArray;

  protected AArrayReader(int index, String name, boolean isPrimitiveArray) {
    super(index, name);
    this.isPrimitiveArray = isPrimitiveArray;
  }

  @Override
  public IVector read(final ClickHouseBinaryFormatReader clickhouseReader) {
    // The column value must be an ArrayValue. Any other type makes this cast throw
    // ClassCastException.
    BinaryStreamReader.ArrayValue arrayValue =
        (BinaryStreamReader.ArrayValue) clickhouseReader.readValue(getIndex());

    // Empty arrays always take the list path, even for primitive readers, so createPrimitiveArray
    // never sees a zero-length array.
    if (isPrimitiveArray && arrayValue.length() > 0) {
      return createPrimitiveArray(clickhouseReader);
    }

    return handleClickHouseArrayValue(arrayValue.asList());
  }

  /**
   * Create a double, int or float vector from the {@link ClickHouseBinaryFormatReader} (only if
   * {@link AArrayReader#isPrimitiveArray}).
   *
   * @param clickhouseReader the {@link ClickHouseBinaryFormatReader} from which the data is read
   * @return a vector with the data
   */
  protected IVector createPrimitiveArray(ClickHouseBinaryFormatReader clickhouseReader) {
    // Subclasses built with isPrimitiveArray set to true must override this.
    throw new IllegalStateException("This reader does not support primitive arrays");
  }

  /**
   * Process the value read by casting it in a specific array vector.
   *
   * @param listValues the {@link List} of values to process
   * @return an array vector
   */
  protected abstract IVector createArray(List<T> listValues);

  /**
   * Handles arrays read by checking if they contain null values, which are only supported when all
   * values are null.
   *
   * @param listValues the array {@link List} of values to process
   * @return an array vector or {@code null} if all values are null
   */
  protected IVector handleClickHouseArrayValue(List<T> listValues) {
    // No nulls gives a vector, all nulls gives null, and a mix throws. For example [1, null]
    // throws and [null, null] returns null. An empty list has zero nulls, so it yields an empty
    // vector.
    long numNullValues = listValues.stream().filter(Objects::isNull).count();
    if (numNullValues == 0) {
      return createArray(listValues);
    } else if (numNullValues == listValues.size()) {
      return null;
    } else {
      // Currently, we do not support arrays with some null values
      throw new IxdaRoRuntimeException(
          "Can not handle arrays containing some but not only null values");
    }
  }
}
