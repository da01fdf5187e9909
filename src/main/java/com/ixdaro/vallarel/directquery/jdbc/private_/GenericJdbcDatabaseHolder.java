/*
 * Holds the configuration and settings of one generic JDBC connection, as
 * GenericJdbcManager.createDatabaseHolder builds it, and creates the external database from them
 * when the base holder asks. Stopping closes the configuration, then runs the base stop.
 */
package com.ixdaro.vallarel.directquery.jdbc.private_;

import com.ixdaro.vallarel.application.private_.directquery.ASqlCompositeDatabaseHolder;
import com.ixdaro.database.internal.setting.CreationContext;
import com.ixdaro.database.jdbc.api.GenericJdbcDatabaseSettings;
import com.ixdaro.database.sql.internal.ISqlDatabase;
import com.ixdaro.database.sql.internal.jdbc.JdbcDatabase;
import com.ixdaro.database.sql.internal.jdbc.connection.GenericJdbcConfiguration;
import com.ixdaro.database.sql.internal.schema.descriptions.InternalSchemaDescription;

public class GenericJdbcDatabaseHolder extends ASqlCompositeDatabaseHolder {
  private final GenericJdbcConfiguration configuration;

  private final GenericJdbcDatabaseSettings settings;

  public GenericJdbcDatabaseHolder(
      GenericJdbcConfiguration configuration, GenericJdbcDatabaseSettings settings) {
    this.configuration = configuration;
    this.settings = settings;
  }

  @Override
  protected ISqlDatabase createEmptyExternalDatabase(final CreationContext context) {
    // The database starts from an empty schema description and is wrapped by the base class with
    // the same creation context.
    return wrapExternalDbWithCache(
        new JdbcDatabase(configuration, settings, InternalSchemaDescription.emptySchema(), context),
        context);
  }

  @Override
  public synchronized void stop() {
    // The configuration is closed before the base holder stops.
    this.configuration.close();
    super.stop();
  }
}
