package com.ixdaro.tech.core.api.collections;

/** A set of {@code long} values made of ranges. */
public interface IRangeUnion {

  /**
   * @param value a value
   * @return whether one of the ranges holds it
   */
  boolean contains(long value);
}
