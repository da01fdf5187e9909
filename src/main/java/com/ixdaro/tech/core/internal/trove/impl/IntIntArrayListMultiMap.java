/*
 * Implements the int-to-int-list multimap by forwarding every call to a Trove hash map keyed by
 * int. put replaces the whole list of a key instead of appending to it, and callers own and fill
 * the lists they pass.
 */
package com.ixdaro.tech.core.internal.trove.impl;

import com.ixdaro.tech.core.internal.trove.IIntIntMultiMap;
import gnu.trove.list.TIntList;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.procedure.TIntProcedure;

/** {@link IIntIntMultiMap} holding its values in {@link TIntList lists}. */
public class IntIntArrayListMultiMap implements IIntIntMultiMap<TIntList> {

  private final TIntObjectHashMap<TIntList> map;

  /** @param noEntryKey the key value meaning "no key" */
  public IntIntArrayListMultiMap(final int noEntryKey) {
    // The initial capacity is 10 and the load factor is 0.5, so the table grows once it is half
    // full.
    this.map = new TIntObjectHashMap<>(10, 0.5f, noEntryKey);
  }

  @Override
  public boolean containsKey(final int key) {
    return map.containsKey(key);
  }

  @Override
  public TIntList put(final int key, final TIntList values) {
    return map.put(key, values);
  }

  @Override
  public boolean forEachKey(final TIntProcedure procedure) {
    return map.forEachKey(procedure);
  }

  @Override
  public int[] keys() {
    return map.keys();
  }

  @Override
  public TIntList[] values(final TIntList[] array) {
    return map.values(array);
  }

  @Override
  public int size() {
    return map.size();
  }

  @Override
  public boolean isEmpty() {
    return map.isEmpty();
  }

  @Override
  public String toString() {
    return map.toString();
  }
}
