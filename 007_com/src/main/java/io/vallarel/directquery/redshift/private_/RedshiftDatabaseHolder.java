/*
 * Keeps one Redshift configuration and its settings so the composite holder base class can create
 * empty JDBC databases from them and release the configuration on stop.
 */
package io.vallarel.directquery.redshift.private_;

import com.ixdaro.database.internal.setting.CreationContext;
import com.ixdaro.database.redshift.api.RedshiftDatabaseSettings;
import com.ixdaro.database.redshift.internal.config.RedshiftConfiguration;
import com.ixdaro.database.sql.internal.ISqlDatabase;
import com.ixdaro.database.sql.internal.jdbc.JdbcDatabase;
import com.ixdaro.database.sql.internal.schema.descriptions.InternalSchemaDescription;

import io.vallarel.runtime.private_.directquery.ASqlCompositeDatabaseHolder;

public class RedshiftDatabaseHolder extends ASqlCompositeDatabaseHolder {
  private final RedshiftConfiguration configuration;
  private final RedshiftDatabaseSettings settings;

  public RedshiftDatabaseHolder(
          final RedshiftConfiguration configuration,
          final RedshiftDatabaseSettings settings) {
    this.configuration = configuration;
    this.settings = settings;
  }

  @Override
  protected ISqlDatabase createEmptyExternalDatabase(final CreationContext context) {
    // Each call builds a new JdbcDatabase with an empty schema description. Every database it
    // creates shares the same configuration and settings.
    return new JdbcDatabase(
            this.configuration,
            this.settings,
            InternalSchemaDescription.emptySchema(),
            context);
  }

  @Override
  public synchronized void stop() {
    // The configuration is closed before the base class stop runs. Because the method is
    // synchronized, concurrent stop calls run one after another.
    this.configuration.close();
    super.stop();
  }
}
