package com.ixdaro.tech.core.internal.time;

/** Gives a monotonic time in nanoseconds, like {@link System#nanoTime()}. */
@FunctionalInterface
public interface INanoTimeSupplier {

  /** @return the current value of the clock, in nanoseconds */
  long nanoTime();
}
