package com.ixdaro.database.bigquery.api;

import com.ixdaro.database.api.IDatabaseSettings;
import com.ixdaro.database.sql.api.IDatabaseTimeTravelSettings;
import com.ixdaro.database.sql.api.schema.EmulatedTimeTravelDescription;

import java.time.Duration;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.Accessors;

import org.jspecify.annotations.Nullable;

/**
 * Settings of a BigQuery database. Immutable value with fluent accessors, e.g.
 * {@code useNativeTimeTravel()}.
 */
@Value
@Accessors(fluent = true)
@Builder
public class BigqueryDatabaseSettings implements IDatabaseSettings, IDatabaseTimeTravelSettings {

  /** See {@link IDatabaseSettings#maxSubQueriesAllowedInMultiStepQuery()}. */
  @Builder.Default
  int maxSubQueriesAllowedInMultiStepQuery = 500;

  /** See {@link IDatabaseSettings#getByKeyBehavior()}. */
  @Builder.Default
  GetByKeyBehavior getByKeyBehavior = DEFAULT_GET_BY_KEY_QUERY_BEHAVIOR;

  /** See {@link IDatabaseSettings#useClusteringFields()}. */
  @Builder.Default
  UseClusteringFields useClusteringFields = DEFAULT_USE_CLUSTERING_FIELDS;

  /** See {@link IDatabaseSettings#feedingQueryTimeout()}. */
  @Builder.Default
  Duration feedingQueryTimeout = DEFAULT_FEEDING_QUERY_TIMEOUT_LIMIT;

  /** The emulated time travel, {@code null} when not used. */
  @Nullable EmulatedTimeTravelDescription emulatedTimeTravelDescription;

  /**
   * Whether BigQuery's own time travel ({@code FOR SYSTEM_TIME AS OF}) is used; it wins over an
   * emulated time travel description.
   */
  @Builder.Default
  boolean useNativeTimeTravel = true;

  /** See {@link IDatabaseTimeTravelSettings#timeTravelDiscoveryQueryTimeout()}. */
  @Builder.Default
  Duration timeTravelDiscoveryQueryTimeout = DEFAULT_EXTERNAL_DATABASE_TIME_TRAVEL_DISCOVERY_TIMEOUT;

  /** Time travel is on when it is native or when an emulated description is given. */
  @Override
  public boolean useTimeTravel() {
    return useNativeTimeTravel || emulatedTimeTravelDescription != null;
  }

  /** @return the default settings (every builder default). */
  public static BigqueryDatabaseSettings defaults() {
    return builder().build();
  }
}
