package com.ixdaro.tech.arrow.internal.read.record.multicolumn;

import com.ixdaro.tech.arrow.internal.read.record.ArrowVectorReader;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;

import java.util.List;

/**
 * Abstract {@link IPositionalReader} reading one vector out of several Arrow columns.
 */
public abstract class AArrowMultiColumnVectorReader implements IPositionalReader {

  /** List of Arrow vectors to read. */
  protected final List<ArrowVectorReader> vectors;

  /**
   * Constructor.
   *
   * @param vectors List of vectors to read.
   */
  protected AArrowMultiColumnVectorReader(final List<ArrowVectorReader> vectors) {
    // The list is kept as given, not copied. Its order fixes the order of the elements in each
    // vector that is read.
    super();
    this.vectors = vectors;
  }

  @Override
  public boolean isNull(final int position) {
    // A row spread over several columns is never reported as null as a whole.
    return false;
  }

}
