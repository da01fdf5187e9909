package com.ixdaro.tech.core.internal.trove.impl;

import gnu.trove.impl.Constants;
import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TObjectIntHashMap;
import java.util.Map;

/**
 * A hash map from objects to {@code int} with a chosen "no entry" value.
 *
 * @param <K> type of the keys
 */
public class QObjectIntMap<K> extends TObjectIntHashMap<K> {

  /** @param noEntryValue the value read for a missing key */
  public QObjectIntMap(final int noEntryValue) {
    this(noEntryValue, Constants.DEFAULT_CAPACITY);
  }

  /**
   * @param noEntryValue the value read for a missing key
   * @param capacity the expected number of entries
   */
  public QObjectIntMap(final int noEntryValue, final int capacity) {
    super(Math.max(capacity, 1), Constants.DEFAULT_LOAD_FACTOR, noEntryValue);
  }

  /**
   * @param map a map of names to positions
   * @param noEntryValue the value read for a missing name
   * @return the same entries in a trove map
   */
  public static TObjectIntMap<String> stringIntMaptoTObjectIntMap(
      final Map<String, Integer> map, final int noEntryValue) {
    final TObjectIntMap<String> result = new QObjectIntMap<>(noEntryValue, map.size());
    map.forEach(result::put);
    return result;
  }

  /**
   * @param map a map of positions to names
   * @param noEntryValue the value read for a missing name
   * @return the inverted map: each name to its position
   */
  public static TObjectIntMap<String> intStringMaptoTObjectIntMap(
      final Map<Integer, String> map, final int noEntryValue) {
    final TObjectIntMap<String> result = new QObjectIntMap<>(noEntryValue, map.size());
    map.forEach((position, name) -> result.put(name, position));
    return result;
  }
}
