/*
 * Builds, holds and releases the ClickHouse client that the SQL layer uses for every query,
 * together with the server version read through that client. The static from method opens the
 * client, checks that the server is reachable and that its version is supported, and only then
 * builds the dialect and the configuration, so a configuration never exists without a validated
 * version. Each instance registers itself as a CRaC resource: beforeCheckpoint closes the client
 * and afterRestore rebuilds it from the stored properties. Legacy properties are first converted
 * to the V2 form, dropping options that have no V2 equivalent and forcing the HTTP protocol.
 */
package com.ixdaro.database.clickhouse.internal;

import com.ixdaro.database.api.DatabaseLoggerConstants;
import com.ixdaro.database.clickhouse.api.ClickhouseProperties;
import com.ixdaro.database.clickhouse.api.ClickhousePropertiesV2;
import com.ixdaro.database.clickhouse.private_.query.ClickhouseSqlDialect;
import com.ixdaro.database.clickhouse.private_.query.ClickhouseSqlFlavor;
import com.ixdaro.database.sql.internal.ASqlConfiguration;
import com.ixdaro.database.sql.internal.query.ISqlFlavor;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.version.SemanticVersion;
import com.ixdaro.tech.numalib.internal.platform.IPlatform;
import com.clickhouse.client.ClickHouseProtocol;
import com.clickhouse.client.api.Client;
import com.clickhouse.client.api.ClientConfigProperties;
import com.clickhouse.client.api.ClientException;
import com.clickhouse.client.api.enums.Protocol;
import com.clickhouse.client.config.ClickHouseClientOption;

import java.time.Duration;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import lombok.AccessLevel;
import lombok.Getter;

import org.crac.Context;
import org.crac.Core;
import org.crac.Resource;

/** Configuration of the Clickhouse database. */
public class ClickhouseConfiguration extends ASqlConfiguration
    implements AutoCloseable, Resource {

  /** Qualifier for clickhouse. */
  public static final String CLICKHOUSE_QUALIFIER = "clickhouse";

  /** Supported setting key to control alternative join behavior. */
  private static final String SETTING_JOIN_USE_NULLS_KEY = "join_use_nulls";

  /** Supported setting value to control alternative join behavior. */
  private static final int SETTING_JOIN_USE_NULLS_VALUE = 1;

  /**
   * Kept only so that afterRestore can rebuild an identical client after a checkpoint.
   */
  private final ClickhousePropertiesV2 properties;
  /**
   * Not final because afterRestore replaces it, so callers should fetch the client through the
   * getter each time rather than caching it across a checkpoint.
   */
  @Getter(value = AccessLevel.PUBLIC)
  private Client client;
  @Getter
  private final SemanticVersion serverVersion;

  ClickhouseConfiguration(
      final Client client,
      final ClickhouseSqlDialect sqlDialect,
      final ClickhousePropertiesV2 properties,
      final Duration maxQueryTimeout) {
    super(sqlDialect, maxQueryTimeout);
    this.client = client;
    this.properties = properties;
    // The version is taken from the dialect, which from builds with the value read from the
    // server, so both always agree.
    this.serverVersion = sqlDialect.getServerVersion();
    // Registration with the global CRaC context ties the client lifecycle to checkpoint and
    // restore through the two callbacks at the end of the class.
    Core.getGlobalContext().register(this);
  }

  public static ClickhouseConfiguration from(
      final ClickhousePropertiesV2 properties, final Duration maxQueryTimeout) {
    final Client client = initClient(properties);
    try {
      // Must run before getServerVersion, which reads the information this call loads.
      loadServerInfo(client);

      final SemanticVersion serverVersion = SemanticVersion.of(client.getServerVersion());
      new ClickHouseVersionValidator(serverVersion).checkCompatibilityAndSupport();

      final ClickhouseSqlDialect sqlDialect = new ClickhouseSqlDialect(serverVersion);
      return new ClickhouseConfiguration(client, sqlDialect, properties, maxQueryTimeout);
    } catch (RuntimeException e) {
      // Closes the freshly opened client when loading, parsing or validation fails, so a failed
      // build leaves no open connection behind; the exception is then rethrown unchanged.
      client.close();
      throw e;
    }
  }

  /**
   * Builds a configuration from legacy {@link ClickhouseProperties}.
   *
   * @see ClickhousePropertiesV2
   */
  @Deprecated(forRemoval = true, since = "6.1.9")
  public static ClickhouseConfiguration from(
      final ClickhouseProperties properties, final Duration maxQueryTimeout) {
    // Delegates to the V2 path after conversion, so legacy callers get the same validation and
    // cleanup.
    return from((fromClickhouseProperties(properties)), maxQueryTimeout);
  }

  static Client initClient(ClickhousePropertiesV2 properties) {
    // The thread cap equals the platform processor count, and every session gets join_use_nulls
    // set to 1 as a server setting, independent of user options.
    return new Client.Builder()
        .addEndpoint(
            properties.getProtocol(), properties.getHost(), properties.getPort(), properties.isSsl())
        .setDefaultDatabase(properties.getDatabase())
        .setUsername(properties.getUserName())
        .setPassword(properties.getPassword())
        .setOptions(addDefaultOptions(properties.getClickhouseOptions()))
        .setOption(
            ClientConfigProperties.MAX_THREADS_PER_CLIENT.getKey(),
            String.valueOf(IPlatform.CURRENT_PLATFORM.getProcessorCount()))
        .serverSetting(SETTING_JOIN_USE_NULLS_KEY, String.valueOf(SETTING_JOIN_USE_NULLS_VALUE))
        .build();
  }

  @Override
  public void close() {
    client.close();
  }

  private static Map<String, String> addDefaultOptions(
      final Map<ClientConfigProperties, String> clickhouseOptions) {
    final Map<String, String> options = new HashMap<>(defaultClickhouseOptions());
    // User options win over defaults on a key clash, so setting the socket timeout replaces the 30
    // minute default while the other two defaults stay.
    clickhouseOptions.forEach((k, v) -> options.merge(k.getKey(), v, (defaultValue, value) -> value));
    return Map.copyOf(options);
  }

  private static Map<String, String> defaultClickhouseOptions() {
    // The socket timeout is 30 minutes, that is 1,800,000 ms, which fits in an int so toIntExact
    // does not throw; retries on failure are turned off.
    return Map.of(
        ClientConfigProperties.SOCKET_OPERATION_TIMEOUT.getKey(),
        String.valueOf(Math.toIntExact(Duration.ofMinutes(30).toMillis())),
        ClientConfigProperties.ASYNC_OPERATIONS.getKey(),
        "true",
        ClientConfigProperties.RETRY_ON_FAILURE.getKey(),
        "0");
  }

  public ISqlFlavor getSqlFlavor() {
    // A new flavor is built on each call, from immutable copies of the aggregation maps taken at
    // that moment.
    return new ClickhouseSqlFlavor(
        Map.copyOf(getAggregationFunctionMap()),
        Map.copyOf(getReAggregationFunctionMap()),
        (ClickhouseSqlDialect) sqlDialect,
        getServerVersion());
  }

  /**
   * Handles the conversion from {@link ClickhouseProperties} to the new {@link
   * ClickhousePropertiesV2}. Options without a corresponding {@link ClientConfigProperties} value
   * are ignored and the user is warned.
   */
  public static ClickhousePropertiesV2 fromClickhouseProperties(
      final ClickhouseProperties properties) {
    final Map<ClientConfigProperties, String> options =
        new EnumMap<>(ClientConfigProperties.class);
    // Each legacy option is matched to the V2 enum constant whose name equals the legacy key
    // string; a key with no such constant makes valueOf throw and is only logged.
    for (final var entry : properties.getClickhouseOptions().entrySet()) {
      if (entry.getKey() == ClickHouseClientOption.SSL) {
        continue; // The SSL option is not carried over.
      }
      try {
        options.put(
            ClientConfigProperties.valueOf(entry.getKey().getKey()),
            entry.getValue().toString());
      } catch (IllegalArgumentException e) {
        DatabaseLoggerConstants.DIRECT_QUERY_LOGGER.warning(
            "Unknown ClickHouse option: "
                + entry.getKey().getKey()
                + ". It will be ignored. Please use the V2 API instead.");
      }
    }
    // The result always uses HTTP, so any other legacy protocol is reported and replaced.
    if (properties.getProtocol() != ClickHouseProtocol.HTTP) {
      DatabaseLoggerConstants.DIRECT_QUERY_LOGGER.warning(
          "Required protocol: "
              + properties.getProtocol()
              + " will be ignored, and HTTP will be used instead.");
    }
    final var builder =
        ClickhousePropertiesV2.builder()
            .host(properties.getHost())
            .protocol(Protocol.HTTP)
            .database(properties.getDatabase())
            .userName(properties.getUserName())
            .password(properties.getPassword())
            .clickhouseOptions(options);
    // Optional built property
    if (properties.getPort() != null) {
      // Without a legacy port, the V2 builder keeps its own default.
      builder.port(properties.getPort());
    }
    return builder.build();
  }

  private static void loadServerInfo(Client client) {
    try {
      client.loadServerInfo();
    } catch (ClientException e) {
      final Throwable cause = e.getCause();
      // The UNKNOWN_DATABASE text is looked for in the cause's message only, to give a clearer
      // error for a missing database; every other client failure is wrapped as is.
      if (cause != null
          && cause.getMessage() != null
          && cause.getMessage().contains("UNKNOWN_DATABASE")) {
        throw new IxdaRoRuntimeException(
            "Cannot query Clickhouse: are you sure the specified database exists?", e);
      }
      throw new IxdaRoRuntimeException(e);
    }
  }

  @Override
  public void beforeCheckpoint(final Context<? extends Resource> context) {
    // Closing before a checkpoint keeps no open connection in the saved image.
    close();
  }

  @Override
  public void afterRestore(final Context<? extends Resource> context) {
    // Uses the same properties as the first build, so the restored client matches the original
    // settings.
    client = initClient(properties);
  }
}
