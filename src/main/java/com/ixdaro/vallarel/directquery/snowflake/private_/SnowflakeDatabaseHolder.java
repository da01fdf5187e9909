package com.ixdaro.vallarel.directquery.snowflake.private_;

import com.ixdaro.vallarel.application.private_.directquery.ASqlCompositeDatabaseHolder;
import com.ixdaro.database.internal.setting.CreationContext;
import com.ixdaro.database.snowflake.api.SnowflakeDatabaseSettings;
import com.ixdaro.database.snowflake.internal.SnowflakeUtils;
import com.ixdaro.database.snowflake.internal.config.SnowflakeConfiguration;
import com.ixdaro.database.sql.internal.ISqlDatabase;
import com.ixdaro.database.sql.internal.schema.descriptions.InternalSchemaDescription;

/**
 * A specific database holder for Snowflake database. Based on {@link ASqlCompositeDatabaseHolder}.
 */
public class SnowflakeDatabaseHolder extends ASqlCompositeDatabaseHolder {

  /** Snowflake configuration*/
  private final SnowflakeConfiguration configuration;

  /** The settings. */
  private final SnowflakeDatabaseSettings settings;

  /**
   * Constructor from settings.
   *
   * @param configuration the {@link SnowflakeConfiguration configuration}
   * @param settings the {@link SnowflakeDatabaseSettings settings}
   */
  public SnowflakeDatabaseHolder(SnowflakeConfiguration configuration,
      SnowflakeDatabaseSettings settings) {
    super();
    // The holder takes the configuration it is given and closes it in stop.
    this.configuration = configuration;
    this.settings = settings;
  }

  /**
   * Creates the empty external database, wrapped with the cache.
   *
   * @param context The creation context
   * @return An object containing the database
   */
  @Override
  protected ISqlDatabase createEmptyExternalDatabase(CreationContext context) {
    // The database starts from an empty schema, and it is always returned wrapped with the cache
    // rather than bare.
    return this.wrapExternalDbWithCache(SnowflakeUtils.newDatabase(
        this.configuration,
            this.settings,
        InternalSchemaDescription.emptySchema(),
        context), context);
  }

  @Override
  public synchronized void stop() {
    // The configuration is closed before the parent stop runs. Both happen under the holder's lock
    // because stop is synchronized.
    this.configuration.close();
    super.stop();
  }
}
