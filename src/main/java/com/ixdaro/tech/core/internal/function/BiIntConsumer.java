package com.ixdaro.tech.core.internal.function;

/** An operation taking two {@code int} values. */
@FunctionalInterface
public interface BiIntConsumer {

  /**
   * @param first the first value
   * @param second the second value
   */
  void accept(int first, int second);
}
