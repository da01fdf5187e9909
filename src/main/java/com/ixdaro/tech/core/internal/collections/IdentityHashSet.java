package com.ixdaro.tech.core.internal.collections;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/** Sets whose elements are compared by identity ({@code ==}), not by {@code equals}. */
public final class IdentityHashSet {

  private IdentityHashSet() {}

  /** @return a new empty identity set */
  public static <T> Set<T> create() {
    return Collections.newSetFromMap(new IdentityHashMap<>());
  }

  /**
   * @param expectedSize the expected number of elements
   * @return a new empty identity set
   */
  public static <T> Set<T> create(final int expectedSize) {
    return Collections.newSetFromMap(new IdentityHashMap<>(Math.max(expectedSize, 1)));
  }
}
