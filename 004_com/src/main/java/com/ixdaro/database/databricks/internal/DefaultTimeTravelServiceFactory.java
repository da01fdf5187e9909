package com.ixdaro.database.databricks.internal;

import com.ixdaro.database.databricks.internal.config.DatabricksConfiguration;
import com.ixdaro.database.databricks.private_.query.timetravel.DatabricksTimeTravelFetcher;
import com.ixdaro.database.databricks.private_.query.timetravel.DatabricksVersionProvider;
import com.ixdaro.database.sql.internal.query.timetravel.TimeTravelServiceUtils;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.sql.internal.version.impl.ISqlTimeTravelServiceFactory;

/**
 * Default factory for Databricks time travel services.
 *
 */
public class DefaultTimeTravelServiceFactory implements
		ISqlTimeTravelServiceFactory<DatabricksVersionProvider> {

	/** Configuration to use to connect to Databricks. */
	private final DatabricksConfiguration configuration;

	/**
	 * Builds the Databricks time travel service for the given schema.
	 *
	 * @return The created time travel service.
	 */
	@Override
	public DatabricksVersionProvider build(SqlDataSchema schema) {
		// A new fetcher is built on every call, so each provider owns its own fetcher.
		final DatabricksTimeTravelFetcher fetcher = new DatabricksTimeTravelFetcher(configuration);
		// The provider is bound to the table names extracted from the schema passed to this call.
		return new DatabricksVersionProvider(TimeTravelServiceUtils.extractTableNames(schema), fetcher);
	}

	/**
	 * Constructor.
	 *
	 * @param configuration Configuration to use to connect to Databricks.
	 */
	public DefaultTimeTravelServiceFactory(DatabricksConfiguration configuration) {
		this.configuration = configuration;
	}

}
