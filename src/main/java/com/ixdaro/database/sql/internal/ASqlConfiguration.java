package com.ixdaro.database.sql.internal;

import com.ixdaro.database.sql.internal.agg.function.ISqlAggregationFunction;
import com.ixdaro.database.sql.internal.query.ISqlDialect;
import com.ixdaro.database.sql.internal.query.ISqlFlavor;
import com.ixdaro.database.sql.internal.query.StandardSqlAggregationFunctions;
import com.ixdaro.database.sql.internal.reagg.ISqlReAggregationFunction;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;

/**
 * Configuration of an external SQL database: its dialect, the longest time a query may run and
 * the aggregation functions it can compute.
 */
public abstract class ASqlConfiguration {

  /** The dialect of the database. */
  protected final ISqlDialect sqlDialect;

  /** The longest time a query may run. */
  @Getter protected final Duration maxQueryTimeout;

  private final Map<String, ISqlAggregationFunction> aggregationFunctionMap =
      new HashMap<>(StandardSqlAggregationFunctions.aggregationFunctions());

  private final Map<String, ISqlReAggregationFunction> reAggregationFunctionMap =
      new HashMap<>(StandardSqlAggregationFunctions.reAggregationFunctions());

  protected ASqlConfiguration(final ISqlDialect sqlDialect, final Duration maxQueryTimeout) {
    this.sqlDialect = sqlDialect;
    this.maxQueryTimeout = maxQueryTimeout;
  }

  /** @return the dialect of the database */
  public ISqlDialect getDialect() {
    return sqlDialect;
  }

  /** @return the flavor used to write and read the queries */
  public abstract ISqlFlavor getSqlFlavor();

  /** Adds (or replaces) the aggregation function of that key. */
  public void addAggregationFunction(final ISqlAggregationFunction function) {
    aggregationFunctionMap.put(function.getKey(), function);
  }

  /** Adds (or replaces) the re-aggregation function of that key. */
  public void addReAggregationFunction(final ISqlReAggregationFunction function) {
    reAggregationFunctionMap.put(function.getKey(), function);
  }

  /** @return the aggregation functions by key */
  public Map<String, ISqlAggregationFunction> getAggregationFunctionMap() {
    return aggregationFunctionMap;
  }

  /** @return the re-aggregation functions by key */
  public Map<String, ISqlReAggregationFunction> getReAggregationFunctionMap() {
    return reAggregationFunctionMap;
  }
}
