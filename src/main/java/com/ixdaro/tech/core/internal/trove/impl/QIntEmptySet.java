package com.ixdaro.tech.core.internal.trove.impl;

import gnu.trove.impl.unmodifiable.TUnmodifiableIntSet;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

/** The unmodifiable empty set of {@code int}. */
public final class QIntEmptySet extends TUnmodifiableIntSet {

  private static final long serialVersionUID = 1L;

  /** The instance. */
  public static final TIntSet INSTANCE = new QIntEmptySet();

  private QIntEmptySet() {
    super(new TIntHashSet(1));
  }
}
