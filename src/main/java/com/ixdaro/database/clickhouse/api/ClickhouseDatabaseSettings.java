package com.ixdaro.database.clickhouse.api;

import com.ixdaro.database.api.IDatabaseSettings;
import com.ixdaro.database.sql.api.IDatabaseTimeTravelSettings;
import com.ixdaro.database.sql.api.schema.EmulatedTimeTravelDescription;

import jakarta.annotation.Nullable;

import java.time.Duration;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.Accessors;

/**
 * Settings of a ClickHouse database. Immutable value with fluent accessors, e.g.
 * {@code maxSubQueriesAllowedInMultiStepQuery()}.
 */
@Value
@Accessors(fluent = true)
@Builder
public class ClickhouseDatabaseSettings implements IDatabaseSettings, IDatabaseTimeTravelSettings {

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

  /** The emulated time travel, {@code null} when time travel is not used. */
  @Nullable EmulatedTimeTravelDescription emulatedTimeTravelDescription;

  /** See {@link IDatabaseTimeTravelSettings#timeTravelDiscoveryQueryTimeout()}. */
  @Builder.Default
  Duration timeTravelDiscoveryQueryTimeout = DEFAULT_EXTERNAL_DATABASE_TIME_TRAVEL_DISCOVERY_TIMEOUT;

  /** ClickHouse only has emulated time travel: it is on when a description is given. */
  @Override
  public boolean useTimeTravel() {
    return emulatedTimeTravelDescription != null;
  }

  /** @return the default settings (every builder default) */
  public static ClickhouseDatabaseSettings defaults() {
    return builder().build();
  }
}
