package com.ixdaro.tech.core.internal.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;

/** Helpers on lists. */
public final class ListUtil {

  private ListUtil() {}

  /**
   * @param collection a collection, possibly {@code null}
   * @return a new list of its elements (empty for {@code null})
   */
  public static <T> List<T> safeCopyOf(final Collection<? extends T> collection) {
    return collection == null ? new ArrayList<>() : new ArrayList<>(collection);
  }

  /**
   * @param size the size
   * @return a new mutable list of that size, filled with {@code null}
   */
  public static <T> List<T> createList(final int size) {
    return new ArrayList<>(Collections.nCopies(Math.max(size, 0), null));
  }

  /**
   * @param list a list
   * @return its last element, or {@code null} when it is empty
   */
  public static <T> T getLast(final List<T> list) {
    return list.isEmpty() ? null : list.get(list.size() - 1);
  }

  /**
   * @param list a list
   * @return the map of each position to the element at that position
   */
  public static <T> Map<Integer, T> toMap(final List<T> list) {
    final Map<Integer, T> map = new HashMap<>();
    for (int i = 0; i < list.size(); i++) {
      map.put(i, list.get(i));
    }
    return map;
  }

  /**
   * @param size the size
   * @param generator gives the element at each position
   * @return a new list of the generated elements
   */
  public static <T> List<T> of(final int size, final IntFunction<? extends T> generator) {
    final List<T> list = new ArrayList<>(size);
    for (int i = 0; i < size; i++) {
      list.add(generator.apply(i));
    }
    return list;
  }
}
