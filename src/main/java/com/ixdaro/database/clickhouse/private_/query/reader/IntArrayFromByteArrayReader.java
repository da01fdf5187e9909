/*
 * Reads a Clickhouse array of bytes into an int vector. The caller chooses the path through
 * isPrimitiveArray: the primitive path reads a byte[] directly, and the other path unboxes the
 * list after AArrayReader's null checks.
 */
package com.ixdaro.database.clickhouse.private_.query.reader;

import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.clickhouse.client.api.data_formats.ClickHouseBinaryFormatReader;

import java.util.List;

/**
 * Reads an array from a {@link ClickHouseBinaryFormatReader}.
 * @see com.ixdaro.tech.records.api.IRecordReader
 *
 */
public class IntArrayFromByteArrayReader extends AArrayReader<Byte> {

  public IntArrayFromByteArrayReader(int index, String name, boolean isPrimitiveArray) {
    super(index, name, isPrimitiveArray);
  }

  @Override
  protected final IVector createPrimitiveArray(final ClickHouseBinaryFormatReader clickhouseReader) {
    byte[] byteArray = clickhouseReader.getByteArray(getIndex());
    int[] intArray = new int[byteArray.length];
    for (int i = 0; i < byteArray.length; i ++){
      // Widening keeps the sign, so byte -1 becomes int -1, not 255.
      intArray[i] = byteArray[i];
    }
    return ArrayVectorUtils.intVector(intArray);
  }

  @Override
  protected IVector createArray(List<Byte> listValues) {
    // Same sign-preserving widening as the primitive path, so both paths give equal vectors for
    // the same data.
    return ArrayVectorUtils.intVector(listValues.stream().mapToInt(Byte::intValue).toArray());
  }
}
