package com.ixdaro.tech.core.api.util;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Immutable {@link IPair}.
 *
 * @param <L> type of the left value
 * @param <R> type of the right value
 */
@Getter
@EqualsAndHashCode
@RequiredArgsConstructor
public class Pair<L, R> implements IPair<L, R> {

  private final L left;

  private final R right;

  /**
   * @param left the left value
   * @param right the right value
   * @return a new pair
   */
  public static <L, R> Pair<L, R> of(final L left, final R right) {
    return new Pair<>(left, right);
  }

  @Override
  public String toString() {
    return "(" + left + ", " + right + ")";
  }
}
