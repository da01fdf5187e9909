package com.ixdaro.tech.core.internal.time;

/** Gives the current time, e.g. of a remote database. */
@FunctionalInterface
public interface ICurrentTimeSupplier {

  /** @return the current time in milliseconds since the epoch */
  long currentTimeMillis();
}
