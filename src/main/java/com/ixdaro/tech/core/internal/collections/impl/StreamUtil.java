package com.ixdaro.tech.core.internal.collections.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BinaryOperator;
import java.util.stream.Collector;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/** Helpers on streams. */
public final class StreamUtil {

  private StreamUtil() {}

  /**
   * @param collection a collection
   * @return the positions of its elements: 0 to its size - 1
   */
  public static IntStream ofIndexes(final Collection<?> collection) {
    return IntStream.range(0, collection.size());
  }

  /**
   * @param array an array
   * @return the positions of its elements: 0 to its length - 1
   */
  public static IntStream ofIndexes(final Object[] array) {
    return IntStream.range(0, array.length);
  }

  /**
   * @param collection a collection
   * @param clazz a type
   * @return the elements of that type
   */
  public static <T> Stream<T> filter(final Collection<?> collection, final Class<T> clazz) {
    return filter(collection.stream(), clazz);
  }

  /**
   * @param stream a stream
   * @param clazz a type
   * @return the elements of that type
   */
  public static <T> Stream<T> filter(final Stream<?> stream, final Class<T> clazz) {
    return stream.filter(clazz::isInstance).map(clazz::cast);
  }

  /**
   * @param iterable an iterable, e.g. a cursor
   * @return its elements as a sequential stream
   */
  public static <T> Stream<T> toStream(final Iterable<T> iterable) {
    return StreamSupport.stream(iterable.spliterator(), false);
  }

  /** @return a merge function for maps that fails when two values have the same key */
  public static <T> BinaryOperator<T> uniqKeysMergeFunction() {
    return (a, b) -> {
      throw new IllegalStateException("Duplicate key for the values " + a + " and " + b);
    };
  }

  /** @return a collector of map entries into an unmodifiable map; duplicate keys fail */
  public static <K, V> Collector<Map.Entry<K, V>, ?, Map<K, V>> entriesToUnmodifiableMap() {
    return Collector.of(
        LinkedHashMap<K, V>::new,
        (map, e) -> {
          if (map.putIfAbsent(e.getKey(), e.getValue()) != null) {
            throw new IllegalStateException("Duplicate key " + e.getKey());
          }
        },
        (a, b) -> {
          b.forEach((k, v) -> {
            if (a.putIfAbsent(k, v) != null) {
              throw new IllegalStateException("Duplicate key " + k);
            }
          });
          return a;
        },
        Collections::unmodifiableMap);
  }

  /** @return a collector of the elements that appear more than once */
  public static <T> Collector<T, ?, Set<T>> toDuplicatesCollector() {
    final class Acc {
      final Set<T> seen = new HashSet<>();
      final Set<T> duplicates = new HashSet<>();

      void add(final T t) {
        if (!seen.add(t)) {
          duplicates.add(t);
        }
      }
    }
    return Collector.of(
        Acc::new,
        Acc::add,
        (a, b) -> {
          b.seen.forEach(a::add);
          a.duplicates.addAll(b.duplicates);
          return a;
        },
        acc -> acc.duplicates);
  }
}
