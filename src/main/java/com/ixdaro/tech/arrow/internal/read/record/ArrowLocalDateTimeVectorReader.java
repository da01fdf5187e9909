package com.ixdaro.tech.arrow.internal.read.record;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.concurrent.TimeUnit;

import org.apache.arrow.vector.TimeStampMicroVector;

/**
 * {@link com.ixdaro.tech.chunks.api.arrays.IPositionalReader} from an {@link
 * org.apache.arrow.vector.TimeStampMicroVector}.
 */
public class ArrowLocalDateTimeVectorReader extends ArrowVectorReader {

  /** Underlying {@link TimeStampMicroVector}. */
  protected final TimeStampMicroVector vector;

  /**
   * Builds an {@link ArrowLocalDateTimeVectorReader} from a {@link TimeStampMicroVector}.
   *
   * @param vector {@link TimeStampMicroVector} from which read {@link LocalDateTime} values.
   */
  public ArrowLocalDateTimeVectorReader(final TimeStampMicroVector vector) {
    this.vector = vector;
  }

  @Override
  protected TimeStampMicroVector getUnderlyingVector() {
    return this.vector;
  }

  @Override
  public LocalDateTime read(final int position) {
    // Microseconds are truncated to milliseconds before conversion, so 1_500_999 and 1_500_000
    // both read as 1.500 seconds after the epoch.
    final Instant instant =
        Instant.ofEpochMilli(
            TimeUnit.MICROSECONDS.toMillis(this.vector.get(position))); // 10^-6 sec -> 10^-3 sec
    // The value is taken as UTC wall-clock time.
    return LocalDateTime.ofInstant(instant, ZoneOffset.UTC);
  }
}
