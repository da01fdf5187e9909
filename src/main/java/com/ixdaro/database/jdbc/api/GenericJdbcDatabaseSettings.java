package com.ixdaro.database.jdbc.api;

import com.ixdaro.database.api.IDatabaseSettings;
import com.ixdaro.database.sql.api.IDatabaseTimeTravelSettings;
import com.ixdaro.database.sql.api.schema.EmulatedTimeTravelDescription;

import java.time.Duration;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.Accessors;

/**
 * Immutable value with fluent accessors, e.g. maxSubQueriesAllowedInMultiStepQuery() rather than a
 * get-prefixed name; toBuilder copies all fields so one can be changed.
 */
@Value
@Accessors(fluent = true)
@Builder(toBuilder = true)
public class GenericJdbcDatabaseSettings implements IDatabaseSettings, IDatabaseTimeTravelSettings {

  /**
   * Maximum number of Sub-queries that can be generated and executed until the result is computed.
   */
  @Builder.Default
  int maxSubQueriesAllowedInMultiStepQuery = 500;

  @Builder.Default
  GetByKeyBehavior getByKeyBehavior = DEFAULT_GET_BY_KEY_QUERY_BEHAVIOR;

  @Builder.Default
  UseClusteringFields useClusteringFields = DEFAULT_USE_CLUSTERING_FIELDS;

  @Builder.Default
  Duration feedingQueryTimeout = DEFAULT_FEEDING_QUERY_TIMEOUT_LIMIT;

  /**
   * Emulated time travel description. See {@link EmulatedTimeTravelDescription} for more details.
   */
  EmulatedTimeTravelDescription emulatedTimeTravelDescription;

  /**
   * Time travel discovery query timeout.
   */
  @Builder.Default
  Duration timeTravelDiscoveryQueryTimeout = DEFAULT_EXTERNAL_DATABASE_TIME_TRAVEL_DISCOVERY_TIMEOUT;

  /**
   * Time travel is on only when a description is set; that field has no builder default, so
   * defaults() leaves it null and time travel off.
   */
  public boolean useTimeTravel() {
    return emulatedTimeTravelDescription != null;
  }

  /**
   * @return the default database settings.
   */
  public static GenericJdbcDatabaseSettings defaults() {
    // No setter is called, so every @Builder.Default value applies.
    return builder().build();
  }
}
