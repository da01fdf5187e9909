/*
 * Reads timezone-aware Arrow timestamps as ZonedDateTime values. The zone is parsed once in the
 * constructor from the field's Arrow type. Each read picks the time unit from the vector's minor
 * type, converts the stored count to epoch milliseconds and attaches that zone.
 */
package com.ixdaro.tech.arrow.internal.read.record;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.concurrent.TimeUnit;

import org.apache.arrow.vector.TimeStampVector;
import org.apache.arrow.vector.types.Types;
import org.apache.arrow.vector.types.pojo.ArrowType;

/**
 * {@link com.ixdaro.tech.chunks.api.arrays.IPositionalReader} from an {@link
 * org.apache.arrow.vector.TimeStampVector}.
 */
public class ArrowTimeStampVectorReader extends ArrowVectorReader {

  /** Underlying {@link TimeStampVector}. */
  protected final TimeStampVector vector;
  /** {@link ArrowType.Timestamp}'s {@link ZoneId}. */
  protected final ZoneId zoneId;

  /**
   * Builds an {@link ArrowTimeStampVectorReader} from a {@link TimeStampVector}.
   *
   * @param vector {@link TimeStampVector} from which read {@link ZonedDateTime} values.
   */
  public ArrowTimeStampVectorReader(final TimeStampVector vector) {
    this.vector = vector;
    // ZoneId.of fails here if the type's timezone string cannot be parsed, so a bad zone surfaces
    // when the reader is built, not on each read.
    this.zoneId =
        ZoneId.of(((ArrowType.Timestamp) vector.getField().getFieldType().getType()).getTimezone());
  }

  @Override
  protected TimeStampVector getUnderlyingVector() {
    return this.vector;
  }

  @Override
  public ZonedDateTime read(final int position) {
    final Types.MinorType type = vector.getMinorType();
    return switch (type) {
      // Conversion goes through milliseconds, so finer parts are truncated: 1500999 microseconds
      // becomes 1500 ms, dropping 999 microseconds.
      case TIMESTAMPMICROTZ ->
          Instant.ofEpochMilli(TimeUnit.MICROSECONDS.toMillis(this.vector.get(position)))
              .atZone(this.zoneId);
      case TIMESTAMPMILLITZ ->
          Instant.ofEpochMilli(TimeUnit.MILLISECONDS.toMillis(this.vector.get(position)))
              .atZone(this.zoneId);
      case TIMESTAMPNANOTZ ->
          Instant.ofEpochMilli(TimeUnit.NANOSECONDS.toMillis(this.vector.get(position)))
              .atZone(this.zoneId);
      case TIMESTAMPSECTZ ->
          Instant.ofEpochMilli(TimeUnit.SECONDS.toMillis(this.vector.get(position)))
              .atZone(this.zoneId);
      // Timestamp minor types that carry no timezone reach this branch and throw.
      default -> throw new IxdaRoRuntimeException(
          "Unsupported TimeStampVector MinorType: " + type);
    };
  }
}
