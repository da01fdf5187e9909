package com.ixdaro.tech.core.internal.trove.impl;

import gnu.trove.impl.Constants;
import gnu.trove.set.hash.TIntHashSet;

/** A hash set of {@code int} with a chosen "no entry" value. */
public class QIntSet extends TIntHashSet {

  /** @param noEntryValue the value meaning "no value" */
  public QIntSet(final int noEntryValue) {
    this(Constants.DEFAULT_CAPACITY, noEntryValue);
  }

  /**
   * @param capacity the expected number of values
   * @param noEntryValue the value meaning "no value"
   */
  public QIntSet(final int capacity, final int noEntryValue) {
    super(Math.max(capacity, 1), Constants.DEFAULT_LOAD_FACTOR, noEntryValue);
  }

  /**
   * @param values the initial values
   * @param noEntryValue the value meaning "no value"
   */
  public QIntSet(final int[] values, final int noEntryValue) {
    this(values.length, noEntryValue);
    addAll(values);
  }
}
