/*
 * Keeps a BigQuery configuration and settings so a SQL database can be built from them on demand.
 * When the base holder asks for an empty external database, it creates a BigqueryDatabase with an
 * empty schema description. It then passes that database through the base class's cache wrapper,
 * using one creation context for both steps.
 */
package com.ixdaro.vallarel.directquery.bigquery.private_;

import com.ixdaro.vallarel.application.private_.directquery.ASqlCompositeDatabaseHolder;
import com.ixdaro.database.bigquery.api.BigqueryDatabaseSettings;
import com.ixdaro.database.bigquery.internal.BigqueryConfiguration;
import com.ixdaro.database.bigquery.internal.BigqueryDatabase;
import com.ixdaro.database.internal.setting.CreationContext;
import com.ixdaro.database.sql.internal.ISqlDatabase;
import com.ixdaro.database.sql.internal.schema.descriptions.InternalSchemaDescription;

public class BigqueryDatabaseHolder extends ASqlCompositeDatabaseHolder {
  /** The configuration used to create its database. */
  private final BigqueryConfiguration configuration;

  /**
   * Settings given to every database this holder creates, together with the configuration.
   */
  private final BigqueryDatabaseSettings settings;

  /**
   * Creates a wrapper around a {@link BigqueryDatabase}.
   *
   * @param configuration The configuration.
   * @param settings The database settings.
   */
  public BigqueryDatabaseHolder(
      BigqueryConfiguration configuration, BigqueryDatabaseSettings settings) {
    this.configuration = configuration;
    this.settings = settings;
  }

  @Override
  protected ISqlDatabase createEmptyExternalDatabase(CreationContext context) {
    // The database starts with an empty schema description, so no table descriptions are supplied
    // at creation time.
    return wrapExternalDbWithCache(
        new BigqueryDatabase(
            configuration, settings, InternalSchemaDescription.emptySchema(), context),
        context);
  }
}
