/*
 * Keeps one Clickhouse configuration and one set of database settings for a composite SQL holder.
 * createEmptyExternalDatabase builds a ClickhouseDatabase from them with an empty schema
 * description and wraps it with the parent's cache. stop closes the shared configuration before
 * the parent shutdown runs.
 */
package com.ixdaro.vallarel.directquery.clickhouse.private_;

import com.ixdaro.vallarel.application.private_.directquery.ASqlCompositeDatabaseHolder;
import com.ixdaro.database.clickhouse.api.ClickhouseDatabaseSettings;
import com.ixdaro.database.clickhouse.internal.ClickhouseConfiguration;
import com.ixdaro.database.clickhouse.internal.ClickhouseDatabase;
import com.ixdaro.database.internal.setting.CreationContext;
import com.ixdaro.database.sql.internal.ISqlDatabase;
import com.ixdaro.database.sql.internal.schema.descriptions.InternalSchemaDescription;

/**
 * Clickhouse holder for {@link ASqlCompositeDatabaseHolder}.
 *
 */
public class ClickhouseDatabaseHolder extends ASqlCompositeDatabaseHolder {

  private final ClickhouseConfiguration configuration;
  private final ClickhouseDatabaseSettings settings;

  public ClickhouseDatabaseHolder(
      final ClickhouseConfiguration configuration, final ClickhouseDatabaseSettings settings) {
    this.configuration = configuration;
    this.settings = settings;
  }

  @Override
  protected ISqlDatabase createEmptyExternalDatabase(final CreationContext context) {
    // Each call yields a new database object, and all of them share the single configuration and
    // settings given to the constructor.
    return wrapExternalDbWithCache(
        new ClickhouseDatabase(
            this.configuration, this.settings, InternalSchemaDescription.emptySchema(), context),
        context);
  }

  @Override
  public synchronized void stop() {
    // The configuration is closed before super.stop runs. Because the method is synchronized, a
    // concurrent stop on the same holder waits until this one finishes.
    this.configuration.close();
    super.stop();
  }
}
