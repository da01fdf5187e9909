/*
 * Reads a Clickhouse array of booleans into an object vector. Passing false keeps it off the
 * primitive path. From AArrayReader, an all-null array yields null and a partly null array throws.
 */
package com.ixdaro.database.clickhouse.private_.query.reader;

import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.IVector;

import java.util.List;

/**
 * Reads a boolean array value from a ClickHouseBinaryFormatReader.
 *
 * @see com.ixdaro.tech.records.api.IRecordReader
 */
public class BooleanArrayReader extends AArrayReader<Boolean> {

  public BooleanArrayReader(int index, String name) {
    super(index, name, false);
  }

  @Override
  protected IVector createArray(List<Boolean> listValues) {
    // toArray yields an Object[], so the values stay boxed Booleans.
    return ArrayVectorUtils.objectVector(listValues.toArray());
  }
}
