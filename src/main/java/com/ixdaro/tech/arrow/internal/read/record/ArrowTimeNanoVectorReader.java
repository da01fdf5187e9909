package com.ixdaro.tech.arrow.internal.read.record;

import java.time.LocalTime;

import org.apache.arrow.vector.TimeNanoVector;

/**
 * {@link com.ixdaro.tech.chunks.api.arrays.IPositionalReader} from an {@link
 * org.apache.arrow.vector.TimeNanoVector}.
 */
public class ArrowTimeNanoVectorReader extends ArrowVectorReader {

  /** Underlying {@link TimeNanoVector}. */
  protected final TimeNanoVector vector;

  /**
   * Builds an {@link ArrowTimeNanoVectorReader} from a {@link TimeNanoVector}.
   *
   * @param vector {@link TimeNanoVector} from which read {@link LocalTime} values.
   */
  public ArrowTimeNanoVectorReader(final TimeNanoVector vector) {
    this.vector = vector;
  }

  @Override
  protected TimeNanoVector getUnderlyingVector() {
    return this.vector;
  }

  @Override
  public LocalTime read(final int position) {
    // The stored long is nanoseconds since midnight and must lie in [0, 86_400_000_000_000);
    // otherwise ofNanoOfDay throws DateTimeException.
    return LocalTime.ofNanoOfDay(this.vector.get(position));
  }
}
