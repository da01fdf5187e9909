package com.ixdaro.database.databricks.internal.timetravel;

import com.ixdaro.database.databricks.internal.config.DatabricksConfiguration;
import com.ixdaro.database.databricks.private_.query.timetravel.DatabricksTimeTravelFetcher;
import com.ixdaro.database.databricks.private_.query.timetravel.DatabricksVersionProvider;
import com.ixdaro.database.sql.internal.query.timetravel.TimeTravelServiceUtils;
import com.ixdaro.database.sql.internal.schema.NamedExternalTable;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.sql.internal.version.impl.ISqlTimeTravelServiceFactory;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * {@link ISqlTimeTravelServiceFactory} for {@link DatabricksVersionProvider} with a one-time
 * per-table creation of the provider cache the version for reuse.
 */
public class CachedTimeTravelServiceFactory implements
		ISqlTimeTravelServiceFactory<DatabricksVersionProvider> {
	private final DatabricksConfiguration configuration;
	/**
	 * Providers are keyed by the collection of tables read by a schema, so schemas reading the
	 * same tables share one provider. The key's equals and hashCode decide that reuse.
	 */
	private final Map<Collection<NamedExternalTable>, DatabricksVersionProvider> cachedProviders;

	/**
	 * Public constructor using a {@link ConcurrentHashMap} as cache.
	 *
	 * @param configuration The configuration to connect to Databricks.
	 */
	public CachedTimeTravelServiceFactory(DatabricksConfiguration configuration) {
		// This default map never evicts, so there is one provider per distinct table collection
		// for the life of the factory.
		this(configuration, new ConcurrentHashMap<>());
	}

	/**
	 * Public constructor with custom {@link Map}, possibly with customized concurrent behavior.
	 *
	 * @param configuration The configuration to connect to Databricks.
	 * @param cachedProviders The internal cache to use when instantiating factories. From one or
	 *     several {@link DatabricksConfiguration} configuration, different tables might be read.
	 */
	public CachedTimeTravelServiceFactory(
			DatabricksConfiguration configuration,
			Map<Collection<NamedExternalTable>, DatabricksVersionProvider> cachedProviders) {
		this.configuration = configuration;
		this.cachedProviders = cachedProviders;
	}

	@Override
	public DatabricksVersionProvider build(SqlDataSchema schema) {
		Collection<NamedExternalTable> externalTables = TimeTravelServiceUtils.extractTableNames(
				schema);
		// Only the first build for a given table collection creates a provider and its fetcher.
		// Later calls return that same instance. With the default ConcurrentHashMap, creation per
		// key is atomic.
		return cachedProviders.computeIfAbsent(
				externalTables,
				tables -> new DatabricksVersionProvider(
						tables,
						new DatabricksTimeTravelFetcher(configuration)));
	}
}
