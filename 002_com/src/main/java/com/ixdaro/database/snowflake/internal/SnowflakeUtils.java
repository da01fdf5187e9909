/*
 * Static helper that assembles a Snowflake JdbcDatabase, wiring in a time-travel factory built
 * from the same configuration the database receives.
 */
package com.ixdaro.database.snowflake.internal;

import com.ixdaro.database.commons.internal.setting.CreationContext;
import com.ixdaro.database.snowflake.internal.config.SnowflakeConfiguration;
import com.ixdaro.database.sql.internal.jdbc.JdbcDatabase;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;

public class SnowflakeUtils {

  private SnowflakeUtils() {}

  public static JdbcDatabase newDatabase(
      SnowflakeConfiguration configuration,
      SqlDataSchema schema,
      CreationContext creationContext) {
    // A new factory is created per database, so no time-travel state is shared between databases.
    return new JdbcDatabase(
        configuration, schema, creationContext, new DefaultTimeTravelServiceFactory(configuration));
  }
}
