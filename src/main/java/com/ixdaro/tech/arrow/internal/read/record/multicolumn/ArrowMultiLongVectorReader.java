package com.ixdaro.tech.arrow.internal.read.record.multicolumn;

import com.ixdaro.tech.arrow.internal.read.record.ArrowVectorReader;
import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.IVector;

import java.util.List;

/**
 * Wraps multiple {@link ArrowLongVectorReader} to output a {@link LongVector}
 */
public class ArrowMultiLongVectorReader extends AArrowMultiColumnVectorReader {

  /**
   * Constructor.
   *
   * @param vectors List of Arrow vectors to read.
   */
  public ArrowMultiLongVectorReader(final List<ArrowVectorReader> vectors) {
    super(vectors);
  }

  @Override
  public IVector read(final int position) {
    // One element per column, in list order. For example, three columns give a long vector of size
    // 3. An empty list gives an empty vector.
    final long[] values = new long[this.vectors.size()];
    for (int i = 0; i < this.vectors.size(); i++) {
      final ArrowVectorReader vector = this.vectors.get(i);
      // Each cell is read with readLong, so every column reader must support it.
      values[i] = vector.readLong(position);
    }
    return ArrayVectorUtils.longVector(values);
  }


}
