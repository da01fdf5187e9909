/*
 * Creates a JdbcDatabase for Snowflake and chooses its time-travel strategy from the settings.
 * When useNativeTimeTravel is set, it uses native time travel through Snowflake timestamps;
 * otherwise it uses the emulated JDBC factory built from the same configuration and settings.
 */
package com.ixdaro.database.snowflake.internal;

import com.ixdaro.database.internal.setting.CreationContext;
import com.ixdaro.database.snowflake.api.SnowflakeDatabaseSettings;
import com.ixdaro.database.snowflake.internal.config.SnowflakeConfiguration;
import com.ixdaro.database.sql.internal.jdbc.JdbcDatabase;
import com.ixdaro.database.sql.internal.schema.descriptions.InternalSchemaDescription;
import com.ixdaro.database.sql.internal.version.impl.ISqlTimeTravelServiceFactory;

/**
 * Utilities to create {@link JdbcDatabase} instances specifically for Snowflake.
 *
 */
public class SnowflakeUtils {
  public static final int DEFAULT_MAX_RESULT_SET_SIZE = 0;

  /**
   * Private constructor; the class only offers static methods.
   */
  private SnowflakeUtils() {
  }

  /**
   * Creates a new Snowflake database.
   */
  public static JdbcDatabase newDatabase(
      SnowflakeConfiguration configuration,
      SnowflakeDatabaseSettings settings,
      InternalSchemaDescription schema,
      CreationContext creationContext) {
    return new JdbcDatabase(
        configuration,
        settings,
        schema,
        creationContext,
        getDefaultTimeTravelServiceFactory(configuration, settings));
  }

  /**
   * Only the native path reads timeTravelDiscoveryQueryTimeout from the settings; the emulated
   * path receives the whole settings object.
   */
  private static ISqlTimeTravelServiceFactory<?> getDefaultTimeTravelServiceFactory(
      SnowflakeConfiguration configuration, SnowflakeDatabaseSettings settings) {
    if (settings.useNativeTimeTravel()) {
      return new DefaultNativeTimeTravelServiceFactory(
          configuration, settings.timeTravelDiscoveryQueryTimeout());
    }
    return JdbcDatabase.DefaultEmulatedTimeTravelServiceFactory.from(configuration, settings);
  }
}
