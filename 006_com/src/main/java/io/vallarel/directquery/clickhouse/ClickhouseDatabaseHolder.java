/*
 * Supplies the Clickhouse parts of a composite SQL database holder: it keeps the configuration
 * passed in by ClickhouseManager, builds each external database from it, and closes it on stop.
 */
package io.vallarel.directquery.clickhouse;

import com.ixdaro.database.clickhouse.internal.ClickhouseConfiguration;
import com.ixdaro.database.clickhouse.internal.ClickhouseDatabase;
import com.ixdaro.database.commons.internal.setting.CreationContext;
import com.ixdaro.database.sql.internal.ISqlDatabase;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;

import io.vallarel.directquery.ASqlCompositeDatabaseHolder;

/**
 * Clickhouse implementation for {@link ASqlCompositeDatabaseHolder}.
 */
public class ClickhouseDatabaseHolder extends ASqlCompositeDatabaseHolder {

  private final ClickhouseConfiguration configuration;

  public ClickhouseDatabaseHolder(final ClickhouseConfiguration databaseConfiguration) {
    this.configuration = databaseConfiguration;
  }

  /**
   * Each database starts with an empty SqlDataSchema plus the shared configuration and the given
   * creation context.
   */
  protected ISqlDatabase createEmptyExternalDatabase(final CreationContext creationContext) {
    return new ClickhouseDatabase(
        this.configuration, SqlDataSchema.builder().build(), creationContext);
  }

  @Override
  public synchronized void stop() {
    // The configuration is closed before the parent's stop runs, inside the same synchronized
    // call.
    this.configuration.close();
    super.stop();
  }
}
