/*
 * Reads a Clickhouse float array into a float vector. The constructor passes false, so read
 * unboxes the list through createArray. From AArrayReader, an all-null array gives null and a
 * mixed array throws.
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
public class FloatArrayReader extends AArrayReader<Float> {

  public FloatArrayReader(int index, String name) {
    super(index, name, false);
  }

  /**
   * Reached only when isPrimitiveArray is true and the array is non-empty, which this constructor
   * never sets.
   */
  @Override
  protected final IVector createPrimitiveArray(final ClickHouseBinaryFormatReader clickhouseReader) {
    return ArrayVectorUtils.floatVector(clickhouseReader.getFloatArray(getIndex()));
  }

  @Override
  protected IVector createArray(List<Float> listValues) {
    // Unbox into a primitive float array
    float[] floatArray = new float[listValues.size()];
    // Unboxing cannot meet a null here, because AArrayReader only passes arrays with no null
    // element.
    for (int i = 0; i < listValues.size(); i ++){
      floatArray[i] = listValues.get(i);
    }
    return ArrayVectorUtils.floatVector(
        floatArray
    );
  }
}
