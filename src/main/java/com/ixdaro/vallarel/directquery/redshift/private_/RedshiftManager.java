/*
 * Builds and drives Redshift connections for the direct-query layer. The redacted properties, URL,
 * pool size and cache flag become a RedshiftConfiguration with an extra single-value aggregation
 * function, and that configuration is registered with the base manager. For a full connection it
 * is then wrapped in a RedshiftDatabaseHolder. Table listing and per-table discovery both run JDBC
 * discovery over the configuration returned by config(), so a configuration must be set before
 * they are used.
 */
package com.ixdaro.vallarel.directquery.redshift.private_;

import com.ixdaro.vallarel.application.internal.DataManager;
import com.ixdaro.vallarel.application.private_.directquery.ASqlCompositeDatabaseHolder;
import com.ixdaro.vallarel.application.private_.directquery.sql.ASqlDatabaseManager;
import com.ixdaro.vallarel.application.private_.directquery.sql.agg.SingleValueSqlAggregationFunction;
import com.ixdaro.database.api.settings.DiscovererSettings;
import com.ixdaro.database.redshift.api.RedshiftDatabaseSettings;
import com.ixdaro.database.redshift.api.RedshiftProperties;
import com.ixdaro.database.redshift.internal.config.RedshiftConfiguration;
import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.database.sql.internal.jdbc.JdbcDiscoverer;
import com.ixdaro.database.sql.internal.schema.descriptions.InternalTableDescription;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.amazon.redshift.RedshiftProperty;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * Custom {@link ASqlDatabaseManager} for Redshift.
 */
public class RedshiftManager
        extends ASqlDatabaseManager<RedshiftConfiguration, RedshiftDatabaseSettings> {

    public RedshiftManager(final DataManager dataManager) {
        super(dataManager);
    }


    @Override
    public Map<String, Map<String, List<String>>> listTables() {
        // The raw JDBC table list is regrouped by the inherited toTableNames into the nested map
        // shape.
        return toTableNames(JdbcDiscoverer.listTables(config()));
    }

    @Override
    protected ASqlCompositeDatabaseHolder createDatabaseHolder(
            RedshiftConfiguration config, RedshiftDatabaseSettings settings) {
        return new RedshiftDatabaseHolder(config, settings);
    }

    @Override
    protected InternalTableDescription rawDiscover(SqlTableId tableId) {
        // A new discoverer is built on each call, so it always uses the current configuration and
        // discoverer settings.
        return new JdbcDiscoverer(config(), getDiscovererSettings()).fromTableId(tableId);
    }

    private static RedshiftProperty toRedshiftProperty(String redactedKey) {
        final RedshiftProperty property = RedshiftProperty.forName(redactedKey);
        // A key that the driver does not recognise fails the whole setup instead of being silently
        // dropped.
        if (property == null) {
            throw new IxdaRoRuntimeException("Unknown Redshift redacted property: " + redactedKey);
        }
        return property;
    }

    public void connectToRedshift(
            String url,
            Map<String, String> redactedProperties,
            Duration maxQueryTimeout,
            RedshiftDatabaseSettings databaseSettings,
            DiscovererSettings discovererSettings,
            int connectionPoolSize,
            Boolean useCache) {
        // The first step is the same one the temporary-manager path uses on its own. This method
        // adds the holder step with the database settings.
        final RedshiftConfiguration configuration =
                setConfigAndSettingsConnectionToRedshift(
                        url, redactedProperties, maxQueryTimeout, discovererSettings, connectionPoolSize, useCache);
        setConnectionUsingDatabaseHolder(configuration, databaseSettings);
    }

    public RedshiftConfiguration setConfigAndSettingsConnectionToRedshift(
            String url,
            final Map<String, String> redactedProperties,
            Duration maxQueryTimeout,
            DiscovererSettings discovererSettings,
            int connectionPoolSize,
            Boolean useCache) {
        // The pool size is passed through unchecked, so any range rules are left to the properties
        // builder.
        RedshiftProperties.RedshiftPropertiesBuilder redshiftPropertiesBuilder =
                RedshiftProperties.builder().connectionString(url)
                        .enableCache(useCache).connectionPoolSize(connectionPoolSize);
        // Every redacted key must equal a Redshift driver property name. With one unknown key
        // among several, the exception is thrown inside forEach, so build is never reached.
        redactedProperties.forEach(
                (key, value) ->
                        redshiftPropertiesBuilder.additionalOption(toRedshiftProperty(key), value));

        RedshiftProperties redshiftProperties = redshiftPropertiesBuilder.build();

        final RedshiftConfiguration configuration =
                new RedshiftConfiguration(redshiftProperties, maxQueryTimeout);
        // The aggregation function is registered before the configuration is handed to the base
        // manager, so the configuration carries it from the moment it is set.
        configuration.addAggregationFunction(
                new SingleValueSqlAggregationFunction());
        setConfigAndSettingsConnection(
                configuration, discovererSettings);
        return configuration;
    }
}
