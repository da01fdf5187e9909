package com.ixdaro.database.snowflake.api;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.Accessors;

import org.jspecify.annotations.Nullable;

/**
 * Settings of the Snowflake SQL dialect: the names of the user-defined aggregate functions that
 * sum native arrays. A {@code null} name keeps the dialect's default SQL.
 */
@Value
@Accessors(fluent = true)
@Builder
public class SnowflakeDialectSettings {

  /** The native array sum UDAF. */
  @Nullable String sumNativeArrayUdafName;

  /** The native array gross sum UDAF. */
  @Nullable String grossSumNativeArrayUdafName;

  /** The native array long sum UDAF. */
  @Nullable String longSumNativeArrayUdafName;

  /** The native array short sum UDAF. */
  @Nullable String shortSumNativeArrayUdafName;

  /** The native array scalar product sum UDAF. */
  @Nullable String sumScalarProductNativeArrayUdafName;
}
