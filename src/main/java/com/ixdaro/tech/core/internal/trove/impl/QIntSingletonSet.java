package com.ixdaro.tech.core.internal.trove.impl;

import gnu.trove.impl.unmodifiable.TUnmodifiableIntSet;
import gnu.trove.set.hash.TIntHashSet;

/** An unmodifiable set of one {@code int}. */
public class QIntSingletonSet extends TUnmodifiableIntSet {

  private static final long serialVersionUID = 1L;

  /** @param value the value */
  public QIntSingletonSet(final int value) {
    super(new TIntHashSet(new int[] {value}));
  }
}
