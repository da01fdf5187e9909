package com.ixdaro.database.internal.observability;

import lombok.RequiredArgsConstructor;

/**
 * Value class keeping track of the size of some data. It allows giving a coherent format to data
 * sizes when outputting to logs.
 *
 */
@RequiredArgsConstructor
public class DataSize {

  /** The size of the counted data in bytes. */
  private final long bytes;

  /**
   * Bytes are never scaled to larger units, so 2048 prints as "2048 B".
   */
  @Override
  public String toString() {
    // for the time being, don't go beyond bytes
    return this.bytes + " B";
  }
}
