package com.ixdaro.tech.core.internal.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/** Helpers on collections. */
public final class CollectionUtil {

  private CollectionUtil() {}

  /**
   * @param map a map
   * @param mapper applied to each value
   * @return a new map with the same keys (same order) and the mapped values
   */
  public static <K, V, W> Map<K, W> mapValues(
      final Map<K, ? extends V> map, final Function<? super V, ? extends W> mapper) {
    final Map<K, W> result = new LinkedHashMap<>();
    map.forEach((k, v) -> result.put(k, mapper.apply(v)));
    return result;
  }

  /**
   * @param value a set, a collection, an array or a single value
   * @return it as a set
   */
  @SuppressWarnings("unchecked")
  public static Set<Object> castToSet(final Object value) {
    if (value instanceof Set<?> set) {
      return (Set<Object>) set;
    } else if (value instanceof Collection<?> collection) {
      return new HashSet<>(collection);
    } else if (value instanceof Object[] array) {
      return new HashSet<>(Arrays.asList(array));
    } else if (value == null) {
      return Collections.emptySet();
    }
    return Collections.singleton(value);
  }

  /**
   * @param collection a collection
   * @param clazz a type
   * @return the elements of the collection that are of that type
   */
  public static <T> List<T> filterAndCast(final Collection<?> collection, final Class<T> clazz) {
    return collection.stream().filter(clazz::isInstance).map(clazz::cast)
        .collect(Collectors.toList());
  }

  /**
   * @param first an iterator
   * @param second another iterator
   * @return an iterator over the elements of the first, then those of the second
   */
  public static <T> Iterator<T> merge(
      final Iterator<? extends T> first, final Iterator<? extends T> second) {
    return new Iterator<>() {
      @Override
      public boolean hasNext() {
        return first.hasNext() || second.hasNext();
      }

      @Override
      public T next() {
        if (first.hasNext()) {
          return first.next();
        } else if (second.hasNext()) {
          return second.next();
        }
        throw new NoSuchElementException();
      }
    };
  }
}
