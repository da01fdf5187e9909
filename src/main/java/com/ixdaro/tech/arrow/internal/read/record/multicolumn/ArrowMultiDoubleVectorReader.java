/*
 * Rebuilds a double array that is spread over several column readers. Element i of the vector at a
 * row comes from reader i at that row, so the vector's length equals the number of readers.
 */
package com.ixdaro.tech.arrow.internal.read.record.multicolumn;

import com.ixdaro.tech.arrow.internal.read.record.ArrowVectorReader;
import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.IVector;

import java.util.List;

/**
 * Reads a double array field spread over several Arrow columns, one element per column.
 */
public class ArrowMultiDoubleVectorReader extends AArrowMultiColumnVectorReader {

  public ArrowMultiDoubleVectorReader(final List<ArrowVectorReader> vectors) {
    super(vectors);
  }

  @Override
  public IVector read(final int position) {
    final double[] values = new double[this.vectors.size()];
    for (int i = 0; i < this.vectors.size(); i++) {
      // Nulls are not checked here; each element is whatever readDouble returns for that cell.
      values[i] = this.vectors.get(i).readDouble(position);
    }
    return ArrayVectorUtils.doubleVector(values);
  }
}
