/*
 * Holds one Redshift configuration and its settings for the composite SQL holder. When the base
 * class asks for an empty external database, it creates a JDBC database over an empty schema and
 * passes it through the inherited cache wrapper. Stopping releases the configuration as well as
 * the inherited state.
 */
package com.ixdaro.vallarel.directquery.redshift.private_;

import com.ixdaro.vallarel.application.private_.directquery.ASqlCompositeDatabaseHolder;
import com.ixdaro.database.internal.setting.CreationContext;
import com.ixdaro.database.redshift.api.RedshiftDatabaseSettings;
import com.ixdaro.database.redshift.internal.config.RedshiftConfiguration;
import com.ixdaro.database.sql.internal.ISqlDatabase;
import com.ixdaro.database.sql.internal.jdbc.JdbcDatabase;
import com.ixdaro.database.sql.internal.schema.descriptions.InternalSchemaDescription;

public class RedshiftDatabaseHolder extends ASqlCompositeDatabaseHolder {
    private final RedshiftConfiguration configuration;

    private final RedshiftDatabaseSettings settings;

    public RedshiftDatabaseHolder(
            RedshiftConfiguration configuration, RedshiftDatabaseSettings settings) {
        this.configuration = configuration;
        this.settings = settings;
    }

    @Override
    protected ISqlDatabase createEmptyExternalDatabase(final CreationContext context) {
        return wrapExternalDbWithCache(
                new JdbcDatabase(configuration, settings, InternalSchemaDescription.emptySchema(), context), context);
    }

    @Override
    public synchronized void stop() {
        // The configuration is closed before the parent stop runs. Because the method is
        // synchronized, concurrent stop calls on one holder do not interleave.
        this.configuration.close();
        super.stop();
    }
}
