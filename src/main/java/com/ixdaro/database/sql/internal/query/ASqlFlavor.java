/*
 * Keeps a flavor's aggregation and re-aggregation functions, each in a map keyed by function key,
 * and exposes them through generated getters. It also gives subclasses unchecked casts that retype
 * int, long, double and object column readers to the result type a caller expects.
 */
package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.sql.internal.agg.function.ISqlAggregationFunction;
import com.ixdaro.database.sql.internal.reagg.ISqlReAggregationFunction;

import java.util.Map;
import java.util.function.DoubleFunction;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.LongFunction;

import lombok.Getter;

/**
 * Base of the flavors: holds the aggregation functions.
 */
@Getter
public abstract class ASqlFlavor implements ISqlFlavor {

  /**
   * Select generators look aggregation functions up here by key. The reference is stored exactly
   * as the constructor received it.
   */
  private final Map<String, ISqlAggregationFunction> aggregationFunctionMap;
  private final Map<String, ISqlReAggregationFunction> reAggregationFunctionMap;

  protected ASqlFlavor(
      final Map<String, ISqlAggregationFunction> aggregationFunctionMap,
      final Map<String, ISqlReAggregationFunction> reAggregationFunctionMap) {
    this.aggregationFunctionMap = aggregationFunctionMap;
    this.reAggregationFunctionMap = reAggregationFunctionMap;
  }

  /**
   * The cast only changes the static type and checks nothing. Because of erasure, a reader whose
   * results are not really T fails later, with a ClassCastException where a result is used as T.
   */
  @SuppressWarnings("unchecked")
  protected static <T> IntFunction<T> castIntReader(final IntFunction<?> reader) {
    return (IntFunction<T>) reader;
  }

  @SuppressWarnings("unchecked")
  protected static <T> LongFunction<T> castLongReader(final LongFunction<?> reader) {
    return (LongFunction<T>) reader;
  }

  @SuppressWarnings("unchecked")
  protected static <T> DoubleFunction<T> castDoubleReader(final DoubleFunction<?> reader) {
    return (DoubleFunction<T>) reader;
  }

  @SuppressWarnings("unchecked")
  protected static <T> Function<Object, T> castObjectReader(final Function<Object, ?> reader) {
    return (Function<Object, T>) reader;
  }
}
