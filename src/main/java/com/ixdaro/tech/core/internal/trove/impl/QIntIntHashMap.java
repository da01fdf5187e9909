package com.ixdaro.tech.core.internal.trove.impl;

import gnu.trove.impl.Constants;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.TCollections;

/** A hash map from {@code int} to {@code int} whose missing keys and values read as -1. */
public class QIntIntHashMap extends TIntIntHashMap {

  /** The value meaning "no key" and "no value". */
  public static final int NO_ENTRY = -1;

  /** An unmodifiable empty map. */
  public static final TIntIntMap EMPTY_MAP = TCollections.unmodifiableMap(new QIntIntHashMap(1));

  /** Empty map. */
  public QIntIntHashMap() {
    this(Constants.DEFAULT_CAPACITY);
  }

  /** @param capacity the expected number of entries */
  public QIntIntHashMap(final int capacity) {
    super(Math.max(capacity, 1), Constants.DEFAULT_LOAD_FACTOR, NO_ENTRY, NO_ENTRY);
  }

  /**
   * @param keys the keys
   * @param values the value of each key, at the same position
   */
  public QIntIntHashMap(final int[] keys, final int[] values) {
    this(keys.length);
    for (int i = 0; i < keys.length; i++) {
      put(keys[i], values[i]);
    }
  }
}
