package com.ixdaro.database.bigquery.internal;

import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.bigquery.private_.query.BigquerySqlDialect;
import com.ixdaro.database.bigquery.private_.query.BigquerySqlFlavor;
import com.ixdaro.database.internal.DefaultsSettings;
import com.ixdaro.database.sql.internal.ASqlConfiguration;
import com.ixdaro.database.sql.internal.query.ISqlFlavor;
import com.google.cloud.bigquery.BigQuery;

import java.time.Duration;
import java.util.Map;

import lombok.Getter;

/**
 * Configuration for connection with a bigquery database
 */
public class BigqueryConfiguration extends ASqlConfiguration {

  /**
   * Cache use is on unless the three-argument constructor is given false; both shorter
   * constructors pass this value.
   */
  public static final boolean DEFAULT_USE_CACHE = true;
  public static final String BIGQUERY_QUALIFIER = "bigquery";

  @Getter
  private final BigQuery bigquery;
  private final boolean useCache;

  /**
   * Default configuration with default query timeout limit and default cache configuration.
   *
   * @param bigquery the connection to a bigquery database
   */
  public BigqueryConfiguration(final BigQuery bigquery) {
    this(bigquery, DefaultsSettings.DEFAULT_EXTERNAL_DATABASE_QUERY_TIMEOUT_LIMIT, DEFAULT_USE_CACHE);
  }

  /**
   * Default configuration with custom query timeout limit and default cache configuration.
   *
   * @param bigquery the connection to a bigquery database
   * @param maxQueryTimeoutLimit maximum limit allowed for queries timeout
   */
  public BigqueryConfiguration(final BigQuery bigquery, final Duration maxQueryTimeoutLimit) {
    this(bigquery, maxQueryTimeoutLimit, DEFAULT_USE_CACHE);
  }

  /**
   * Simple configuration with custom query timeout limit and cache configuration.
   *
   * @param bigquery the connection to a bigquery database
   * @param maxQueryTimeoutLimit maximum limit allowed for queries timeout
   * @param useCache whether or not the BigQuery cache is used
   */
  public BigqueryConfiguration(
      final BigQuery bigquery, final Duration maxQueryTimeoutLimit, final boolean useCache) {
    // The dialect is always the BigQuery one; only the timeout limit is configurable here.
    super(BigquerySqlDialect.INSTANCE, maxQueryTimeoutLimit);
    this.bigquery = bigquery;
    this.useCache = useCache;
  }

  /**
   * Whether or not the BigQuery cache is used.
   *
   * @return whether or not the BigQuery cache is used.
   */
  public boolean useCache() {
    return useCache;
  }

  /**
   * Generates a {@link DatabaseId} associated with the scheme {@link #BIGQUERY_QUALIFIER}.
   * @return a {@link DatabaseId} associated with the scheme {@link #BIGQUERY_QUALIFIER}.
   */
  public static DatabaseId createDatabaseId() {
    return DatabaseId.create(BIGQUERY_QUALIFIER);
  }

  /**
   * Each call builds a new flavor from immutable snapshots of both function maps, so later changes
   * to this configuration's maps are not seen by a flavor already returned. Map.copyOf throws on
   * null keys or values.
   */
  public ISqlFlavor getSqlFlavor() {
    return new BigquerySqlFlavor(
        Map.copyOf(this.getAggregationFunctionMap()),
        Map.copyOf(this.getReAggregationFunctionMap()),
        this.sqlDialect);
  }
}
