/*
 * Holds the Redshift configuration it is given and uses it to create the external side of the
 * composite holder: a JDBC database with an empty SQL schema. Stopping closes that configuration
 * before the parent's stop runs.
 */
package io.vallarel.directquery.redshift;

import com.ixdaro.database.commons.internal.setting.CreationContext;
import com.ixdaro.database.redshift.internal.config.RedshiftConfiguration;
import com.ixdaro.database.sql.internal.ISqlDatabase;
import com.ixdaro.database.sql.internal.jdbc.JdbcDatabase;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;

import io.vallarel.directquery.ASqlCompositeDatabaseHolder;

/** Manager of the in-memory database and of the Redshift database. */
public class RedshiftDatabaseHolder extends ASqlCompositeDatabaseHolder {

  private final RedshiftConfiguration configuration;

  public RedshiftDatabaseHolder(RedshiftConfiguration configuration) {
    this.configuration = configuration;
  }

  @Override
  protected ISqlDatabase createEmptyExternalDatabase(CreationContext context) {
    return new JdbcDatabase(
        this.configuration, SqlDataSchema.builder().build(), context);
  }

  @Override
  public synchronized void stop() {
    // The configuration is closed first, then the parent's stop runs.
    this.configuration.close();
    super.stop();
  }
}
