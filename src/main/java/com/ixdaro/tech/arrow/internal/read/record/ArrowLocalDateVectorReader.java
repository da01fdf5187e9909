package com.ixdaro.tech.arrow.internal.read.record;

import java.time.LocalDate;

import org.apache.arrow.vector.DateDayVector;

/**
 * {@link com.ixdaro.tech.chunks.api.arrays.IPositionalReader} from a {@link
 * org.apache.arrow.vector.DateDayVector}.
 */
public class ArrowLocalDateVectorReader extends ArrowVectorReader {

  /** Underlying {@link DateDayVector}. */
  protected final DateDayVector vector;

  /**
   * Builds an {@link ArrowLocalDateVectorReader} from a {@link DateDayVector}.
   *
   * @param vector {@link DateDayVector} from which read {@link LocalDate} values.
   */
  public ArrowLocalDateVectorReader(final DateDayVector vector) {
    this.vector = vector;
  }

  @Override
  protected DateDayVector getUnderlyingVector() {
    return this.vector;
  }

  @Override
  public LocalDate read(final int position) {
    // The stored int counts days from the epoch: 0 is the epoch day, 1 the day after, and negative
    // values fall before it.
    return LocalDate.ofEpochDay(this.vector.get(position));
  }
}
