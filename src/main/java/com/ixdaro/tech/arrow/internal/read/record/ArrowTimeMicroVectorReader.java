package com.ixdaro.tech.arrow.internal.read.record;

import java.time.LocalTime;
import java.util.concurrent.TimeUnit;

import org.apache.arrow.vector.TimeMicroVector;

/**
 * {@link com.ixdaro.tech.chunks.api.arrays.IPositionalReader} from an {@link
 * org.apache.arrow.vector.TimeMicroVector}.
 */
public class ArrowTimeMicroVectorReader extends ArrowVectorReader {

  /** Underlying {@link TimeMicroVector}. */
  protected final TimeMicroVector vector;

  /**
   * Builds an {@link ArrowTimeMicroVectorReader} from a {@link TimeMicroVector}.
   *
   * @param vector {@link TimeMicroVector} from which read {@link java.time.LocalTime} values.
   */
  public ArrowTimeMicroVectorReader(final TimeMicroVector vector) {
    this.vector = vector;
  }

  @Override
  protected TimeMicroVector getUnderlyingVector() {
    return this.vector;
  }

  @Override
  public LocalTime read(final int position) {
    // Microseconds since midnight are scaled to nanoseconds, e.g. 3_600_000_000 reads as 01:00.
    // Values outside one day make ofNanoOfDay throw DateTimeException.
    return LocalTime.ofNanoOfDay(TimeUnit.MICROSECONDS.toNanos(this.vector.get(position)));
  }
}
