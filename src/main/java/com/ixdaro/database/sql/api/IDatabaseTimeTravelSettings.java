package com.ixdaro.database.sql.api;

import com.ixdaro.database.sql.api.schema.EmulatedTimeTravelDescription;

import java.time.Duration;

/**
 * Time travel part of the settings of an external database.
 */
public interface IDatabaseTimeTravelSettings {

  /** Default timeout of the queries that discover the versions of the tables. */
  Duration DEFAULT_EXTERNAL_DATABASE_TIME_TRAVEL_DISCOVERY_TIMEOUT = Duration.ofSeconds(60);

  /** @return the emulated time travel description, {@code null} when not used */
  EmulatedTimeTravelDescription emulatedTimeTravelDescription();

  /** @return the timeout of the time travel discovery queries */
  Duration timeTravelDiscoveryQueryTimeout();

  /** @return whether time travel is used */
  boolean useTimeTravel();
}
