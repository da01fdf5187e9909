/*
 * Combines several double columns of one row into a single double vector, in the order of the
 * indices. For example, indices [3, 1] give [value of column 3, value of column 1].
 */
package com.ixdaro.database.clickhouse.private_.query.reader;

import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.clickhouse.client.api.data_formats.ClickHouseBinaryFormatReader;

import java.util.List;

/** IRecordReader combining several double columns into a single double vector. */
public class DoubleArrayVectorReader extends AMultiColumnsReader {

  public DoubleArrayVectorReader(List<Integer> indices) {
    super(indices);
  }

  @Override
  public IVector read(final ClickHouseBinaryFormatReader clickhouseReader) {
    // An empty index list yields an empty vector.
    int size = this.getIndices().size();
    double[] values = new double[size];
    for (int i = 0; i < size; i++) {
      int index = this.getIndices().get(i);
      values[i] = clickhouseReader.getDouble(index);
    }
    return ArrayVectorUtils.doubleVector(values);
  }
}
