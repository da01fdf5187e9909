package com.ixdaro.database.databricks.api;

import com.ixdaro.database.api.IDatabaseSettings;
import com.ixdaro.database.sql.api.IDatabaseTimeTravelSettings;
import com.ixdaro.database.sql.api.schema.EmulatedTimeTravelDescription;

import java.time.Duration;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.Accessors;

import org.jspecify.annotations.Nullable;

/**
 * Settings of a Databricks database. Immutable value with fluent accessors, e.g.
 * {@code timeTravelPolicy()}.
 */
@Value
@Accessors(fluent = true)
@Builder
public class DatabricksDatabaseSettings implements IDatabaseSettings, IDatabaseTimeTravelSettings {

  /** The time travel policy used when none is given. */
  public static final TimeTravelPolicy DEFAULT_TIME_TRAVEL_POLICY = TimeTravelPolicy.STRICT;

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

  /** The emulated time travel, {@code null} when not used; it is used under policy DISABLED. */
  @Nullable EmulatedTimeTravelDescription emulatedTimeTravelDescription;

  /** How Databricks' own time travel treats the tables of the schema. */
  @Builder.Default
  TimeTravelPolicy timeTravelPolicy = DEFAULT_TIME_TRAVEL_POLICY;

  /** See {@link IDatabaseTimeTravelSettings#timeTravelDiscoveryQueryTimeout()}. */
  @Builder.Default
  Duration timeTravelDiscoveryQueryTimeout = DEFAULT_EXTERNAL_DATABASE_TIME_TRAVEL_DISCOVERY_TIMEOUT;

  /** Time travel is on when it is native (any policy but DISABLED) or emulated. */
  @Override
  public boolean useTimeTravel() {
    return timeTravelPolicy != TimeTravelPolicy.DISABLED || emulatedTimeTravelDescription != null;
  }

  /** How Databricks' own time travel ({@code VERSION AS OF}) is used. */
  public enum TimeTravelPolicy {
    /** No native time travel; an emulated time travel description may be used instead. */
    DISABLED,
    /** Native time travel on every table; views in the schema are refused. */
    STRICT,
    /** Native time travel on the tables; views are left out of time travel. */
    LAX
  }
}
