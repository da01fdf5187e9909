package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.sql.internal.agg.function.ISqlAggregationFunction;
import com.ixdaro.database.sql.internal.readers.IResponseReaderCreator;
import com.ixdaro.database.sql.internal.reagg.ISqlReAggregationFunction;
import com.ixdaro.database.sql.internal.schema.descriptions.InternalCustomReaderDescription;

import jakarta.annotation.Nullable;

import java.util.Map;

/**
 * What a query computer needs to know of a database: its dialect, its aggregation functions and
 * how its responses are read.
 */
public interface ISqlFlavor {

  /** @return the dialect of the database */
  ISqlDialect sqlDialect();

  /** @return the aggregation functions by key */
  Map<String, ISqlAggregationFunction> getAggregationFunctionMap();

  /** @return the re-aggregation functions by key */
  Map<String, ISqlReAggregationFunction> getReAggregationFunctionMap();

  /**
   * @return the creator of the reader of a field with a custom reader, or {@code null} when the
   *     field has none
   */
  @Nullable
  IResponseReaderCreator<?> toResponseReaderCreator(
      @Nullable InternalCustomReaderDescription<?> customReaderDescription,
      @Nullable Object defaultValue,
      @Nullable String fieldName);
}
