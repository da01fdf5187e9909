package com.ixdaro.tech.core.api.util;

/**
 * Two values held together.
 *
 * @param <L> type of the left value
 * @param <R> type of the right value
 */
public interface IPair<L, R> {

  /** @return the left value */
  L getLeft();

  /** @return the right value */
  R getRight();

  /** @return the left value, seen as a key */
  default L getKey() {
    return getLeft();
  }

  /** @return the right value, seen as a value */
  default R getValue() {
    return getRight();
  }
}
