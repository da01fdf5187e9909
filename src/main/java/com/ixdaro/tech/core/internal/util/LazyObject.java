package com.ixdaro.tech.core.internal.util;

import java.util.function.Supplier;

/**
 * A value created on first use.
 *
 * @param <T> type of the value
 */
public class LazyObject<T> implements Supplier<T> {

  private final Supplier<? extends T> factory;

  private T value;

  /** @param factory creates the value */
  public LazyObject(final Supplier<? extends T> factory) {
    this.factory = factory;
  }

  @Override
  public T get() {
    if (value == null) {
      value = factory.get();
    }
    return value;
  }

  /** @return the value, created if it was not yet */
  public T getValue() {
    return get();
  }

}
