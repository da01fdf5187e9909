package com.ixdaro.tech.core.internal.util;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Helpers on arrays. */
public final class ArrayUtil {

  private ArrayUtil() {}

  /**
   * @param array an array
   * @return a sorted copy of it
   */
  public static int[] copyAndSort(final int[] array) {
    final int[] copy = array.clone();
    Arrays.sort(copy);
    return copy;
  }

  /**
   * @param array an array
   * @param value a value
   * @return the first position of the value in the array, or -1
   */
  public static int indexOf(final int[] array, final int value) {
    for (int i = 0; i < array.length; i++) {
      if (array[i] == value) {
        return i;
      }
    }
    return -1;
  }

  /**
   * @param array an array
   * @param value a value
   * @return whether the array holds the value
   */
  public static boolean contains(final int[] array, final int value) {
    return indexOf(array, value) >= 0;
  }

  /**
   * @param array an array
   * @return whether its values are in ascending order
   */
  public static boolean isSorted(final int[] array) {
    return isSorted(array, 0, array.length);
  }

  /**
   * @param array an array
   * @param from first position checked
   * @param to position after the last one checked
   * @return whether the values between the positions are in ascending order
   */
  public static boolean isSorted(final int[] array, final int from, final int to) {
    for (int i = from + 1; i < to; i++) {
      if (array[i - 1] > array[i]) {
        return false;
      }
    }
    return true;
  }

  /**
   * Gives a generic array (unchecked) from the array built by the caller.
   *
   * @param elements the elements
   * @return the same array
   */
  @SafeVarargs
  public static <T> T[] genericArray(final T... elements) {
    return elements;
  }

  /**
   * @param clazz the type of the elements
   * @param size the length
   * @return a new array of that type
   */
  @SuppressWarnings("unchecked")
  public static <T> T[] genericArray(final Class<T> clazz, final int size) {
    return (T[]) Array.newInstance(clazz, size);
  }

  /**
   * @param elements the elements
   * @return a new mutable set of them
   */
  @SafeVarargs
  public static <T> Set<T> mutableSet(final T... elements) {
    return new HashSet<>(Arrays.asList(elements));
  }

  /**
   * @param keysAndValues a key, its value, the next key, its value...
   * @return a new mutable map of them, in that order
   */
  @SafeVarargs
  public static <T> Map<T, T> mutableMap(final T... keysAndValues) {
    if (keysAndValues.length % 2 != 0) {
      throw new IllegalArgumentException("A value is missing for the key "
          + keysAndValues[keysAndValues.length - 1]);
    }
    final Map<T, T> map = new LinkedHashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      map.put(keysAndValues[i], keysAndValues[i + 1]);
    }
    return map;
  }

  /**
   * @param arrays an array of arrays
   * @return the map of each position to the array at that position
   */
  public static Map<Integer, int[]> toMap(final int[][] arrays) {
    final Map<Integer, int[]> map = new HashMap<>();
    if (arrays != null) {
      for (int i = 0; i < arrays.length; i++) {
        map.put(i, arrays[i]);
      }
    }
    return map;
  }
}
