/*
 * Holds the external Snowflake database built from one configuration and ties that configuration's
 * lifetime to the holder. Each new database starts from an empty SQL schema and the given creation
 * context, and stopping the holder closes the configuration before the parent's stop logic runs.
 */
package io.vallarel.directquery.snowflake;

import com.ixdaro.database.commons.internal.setting.CreationContext;
import com.ixdaro.database.snowflake.internal.SnowflakeUtils;
import com.ixdaro.database.snowflake.internal.config.SnowflakeConfiguration;
import com.ixdaro.database.sql.internal.ISqlDatabase;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;

import io.vallarel.directquery.ASqlCompositeDatabaseHolder;

/** Database holder implementation for Snowflake. */
public class SnowflakeDatabaseHolder extends ASqlCompositeDatabaseHolder {

  private final SnowflakeConfiguration configuration;

  /**
   * @param configuration the database configuration
   */
  public SnowflakeDatabaseHolder(SnowflakeConfiguration configuration) {
    this.configuration = configuration;
  }

  @Override
  protected ISqlDatabase createEmptyExternalDatabase(CreationContext creationContext) {
    return SnowflakeUtils.newDatabase(configuration, SqlDataSchema.builder().build(), creationContext);
  }

  @Override
  public synchronized void stop() {
    this.configuration.close();
    super.stop();
  }

}
