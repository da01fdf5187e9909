package com.ixdaro.database.snowflake.api;

import com.ixdaro.tech.core.api.annotations.DeprecatedApi;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.Singular;

import net.snowflake.client.internal.core.SFSessionProperty;
import net.snowflake.client.internal.jdbc.SnowflakeConnectString;

import org.jspecify.annotations.Nullable;

/**
 * The properties of the Snowflake database connection.
 */
@SuppressWarnings({"squid:S1874", "deprecation"})
@Getter
public final class SnowflakeProperties {

  /** By default USE_CACHED_RESULT is not sent: the warehouse setting applies. */
  public static final Boolean DEFAULT_USE_CACHE = null;

  /** Whether query results may come from Snowflake's result cache; {@code null} = not sent. */
  private final Boolean useCache;
  /** Snowflake has no pool option: the pool keeps HikariCP's default size. */
  private final int connectionPoolSize = 10;
  /** Connection timeout of the pool in ms; {@code null} = HikariCP's default. */
  private final @Nullable Long connectionPoolTimeout = null;

  /** The JDBC connection string to use to connect to Snowflake with the default warehouse */
  private final String connectionString;
  /**
   * The JDBC properties to use to connect to Snowflake. Beware especially of the password ones.
   * Other properties may exist to configure the connection.
   */
  private final Properties jdbcProperties;

  /** The heavy load warehouse to use, prefer the one {@link #connectionString} if not set. */
  private final String feedingWarehouse;

  /**
   * The name of the global function that wraps arguments of array_agg Snowflake function.
   *
   * @deprecated use {@link SnowflakeDirectQuerySettings#arrayAggWrapperFunctionName} instead
   */
  @Deprecated(since = "6.0.7")
  @DeprecatedApi(
      forRemoval = "6.1.0",
      rationale = "Use the builder without the arrayAggWrapperFunctionName parameter")
  private final String arrayAggWrapperFunctionName;

  // Entries in additionalOptions are applied after warehouse, so an additionalOptions entry for
  // WAREHOUSE replaces the warehouse argument.
  @Builder
  @Deprecated(since = "6.0.7")
  @DeprecatedApi(
      forRemoval = "6.1.0",
      rationale = "Use the builder without the arrayAggWrapperFunctionName parameter")
  private SnowflakeProperties(
      @NonNull String connectionString,
      String warehouse,
      String feedingWarehouse,
      String arrayAggWrapperFunctionName,
      Boolean useCache,
      @Singular Map<String, String> additionalOptions) {
    this.connectionString = connectionString;
    this.useCache = useCache;
    this.arrayAggWrapperFunctionName = arrayAggWrapperFunctionName;

    // The connection string is validated before any JDBC property is set, so a rejected string
    // throws IllegalArgumentException and leaves no half-built instance.
    checkIllegalProperties(connectionString, feedingWarehouse);

    this.jdbcProperties = new Properties();
    if (warehouse != null) {
      this.jdbcProperties.setProperty(SFSessionProperty.WAREHOUSE.getPropertyKey(), warehouse);
    }
    if (additionalOptions != null) {
      additionalOptions.forEach(
          (key, value) -> this.jdbcProperties.setProperty(key, value));
    }
    this.feedingWarehouse = feedingWarehouse;
  }

  /**
   * @throws IllegalArgumentException If the connection string contains the application property,
   *     or contains the warehouse property while a feeding warehouse is defined.
   */
  private static void checkIllegalProperties(String connectionString, String feedingWarehouse) {
    final SnowflakeConnectString sfConnectString =
        SnowflakeConnectString.parse(connectionString, new Properties());
    Stream<SFSessionProperty> illegalProperties;
    // The warehouse is forbidden in the URL only when a feeding warehouse is set, because heavy
    // load connections set the warehouse through the JDBC properties instead.
    if (feedingWarehouse == null) {
      illegalProperties = Stream.of(SFSessionProperty.APPLICATION);
    } else {
      illegalProperties = Stream.of(SFSessionProperty.WAREHOUSE, SFSessionProperty.APPLICATION);
    }
    // Both sides are lowercased so the match ignores case. For example, "Application=x" in the URL
    // still matches the APPLICATION key.
    final List<String> illegalPropertyKeys =
        illegalProperties
            .map(p -> p.getPropertyKey().toLowerCase())
            .collect(Collectors.toUnmodifiableList());

    final Set<String> properties =
        sfConnectString
            .getParameters()
            .keySet()
            .stream()
            .map(String::toLowerCase)
            .collect(Collectors.toUnmodifiableSet());

    for (String illegalPropertyKey : illegalPropertyKeys) {
      if (properties.contains(illegalPropertyKey)) {
        // The first forbidden key found is reported. APPLICATION is listed last, so a URL holding
        // both keys reports WAREHOUSE.
        throw new IllegalArgumentException(
            "Connection string "
                + sfConnectString
                + " should not contain the property "
                + illegalPropertyKey);
      }
    }
  }

  /**
   * @return The name of the global function that wraps arguments of array_agg Snowflake function.
   * @deprecated use {@link SnowflakeDirectQuerySettings#arrayAggWrapperFunctionName} instead
   */
  @DeprecatedApi(
      rationale = "The option has been moved to {@link SnowflakeDirectQuerySettings}",
      forRemoval = "6.1.0")
  @Deprecated(since = "6.0.7", forRemoval = true)
  public String getArrayAggWrapperFunctionName() {
    return this.arrayAggWrapperFunctionName;
  }
}
