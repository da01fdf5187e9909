package com.ixdaro.tech.core.internal.time;

/** Gives the current time of the local system. */
@FunctionalInterface
public interface ITimeSupplier {

  /** @return the current time in milliseconds since the epoch */
  long currentTimeMillis();
}
