/*
 * Builds Databricks version providers for SQL schemas and reuses them. The set of external tables
 * a schema references, taken from TimeTravelServiceUtils.extractTableNames, is the cache key, so
 * any schemas that reference equal table collections share one provider and one time-travel
 * fetcher. Every new fetcher gets the same configuration, policy and discovery timeout held by the
 * factory. How long entries live, and whether concurrent builds are atomic, depends on the map
 * handed to the constructor.
 */
package com.ixdaro.database.databricks.internal.timetravel;

import com.ixdaro.database.databricks.api.DatabricksDatabaseSettings;
import com.ixdaro.database.databricks.internal.config.DatabricksConfiguration;
import com.ixdaro.database.databricks.private_.query.timetravel.DatabricksTimeTravelFetcher;
import com.ixdaro.database.databricks.private_.query.timetravel.DatabricksVersionProvider;
import com.ixdaro.database.sql.internal.query.timetravel.ITimeTravelService;
import com.ixdaro.database.sql.internal.query.timetravel.TimeTravelServiceUtils;
import com.ixdaro.database.sql.internal.schema.NamedExternalTable;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.sql.internal.version.impl.ISqlTimeTravelServiceFactory;

import java.time.Duration;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;

/**
 * A {@link ISqlTimeTravelServiceFactory} building {@link DatabricksVersionProvider} instances, and
 * caching them depending on which tables they version.
 *
 */
public class CachedTimeTravelServiceFactory
		implements ISqlTimeTravelServiceFactory<DatabricksVersionProvider> {

	/** @see DatabricksTimeTravelFetcher#DatabricksTimeTravelFetcher */
	private final DatabricksConfiguration configuration;
	/**
	 * Passed unchanged to each new DatabricksTimeTravelFetcher, together with the discovery
	 * timeout below.
	 */
	private final DatabricksDatabaseSettings.TimeTravelPolicy timeTravelPolicy;
	private final Duration timeTravelDiscoveryQueryTimeout;

	/**
	 * Keyed by the table collection itself, so cache hits depend on the equals and hashCode of the
	 * collection returned by extractTableNames.
	 */
	private final Map<Collection<NamedExternalTable>, DatabricksVersionProvider> cachedProviders;

	/** Build an instance with an unevictable cache. */
	public CachedTimeTravelServiceFactory(
			DatabricksConfiguration configuration,
			DatabricksDatabaseSettings.TimeTravelPolicy timeTravelPolicy,
			Duration timeTravelDiscoveryQueryTimeout) {
		// ConcurrentHashMap is thread-safe and nothing here removes entries, so every provider
		// stays alive as long as this factory.
		this(configuration, timeTravelPolicy, timeTravelDiscoveryQueryTimeout, new ConcurrentHashMap<>());
	}

	/** Build with a custom cache type. */
	public CachedTimeTravelServiceFactory(
			DatabricksConfiguration configuration,
			DatabricksDatabaseSettings.TimeTravelPolicy timeTravelPolicy,
			Duration timeTravelDiscoveryQueryTimeout,
			Map<Collection<NamedExternalTable>, DatabricksVersionProvider> cachedProviders) {
		this.configuration = configuration;
		this.timeTravelPolicy = timeTravelPolicy;
		this.timeTravelDiscoveryQueryTimeout = timeTravelDiscoveryQueryTimeout;
		this.cachedProviders = cachedProviders;
	}

	@Override
	public @Nullable DatabricksVersionProvider build(
			SqlDataSchema schema,
			@Nullable ITimeTravelService previousTimeTravelService) {
		final Collection<NamedExternalTable> externalTables =
				TimeTravelServiceUtils.extractTableNames(schema);

		// The mapping function runs only when the key is missing, and on a ConcurrentHashMap at
		// most once per key, so concurrent builds for the same tables get the same provider; it
		// never returns null, so a map that honours computeIfAbsent always yields a provider here.
		return this.cachedProviders.computeIfAbsent(
				externalTables,
				tables -> new DatabricksVersionProvider(
						tables,
						new DatabricksTimeTravelFetcher(
								this.configuration,
								this.timeTravelPolicy,
								this.timeTravelDiscoveryQueryTimeout)));
	}
}
