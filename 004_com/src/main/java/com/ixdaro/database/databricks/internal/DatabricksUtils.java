package com.ixdaro.database.databricks.internal;

import com.ixdaro.database.commons.internal.setting.CreationContext;
import com.ixdaro.database.databricks.internal.config.DatabricksConfiguration;
import com.ixdaro.database.sql.internal.jdbc.JdbcDatabase;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;

/**
 * Methods used internally and publicly by the plugin.
 *
 */
public class DatabricksUtils {

	private DatabricksUtils() {
		// Utility class
	}

	/**
	 * Static method to create a {@link JdbcDatabase}. This allows passing an internal argument in a way
	 * that does not expose the {@link ISqlTimeTravelServiceFactory} to library users. However, plugin
	 * internals still need to inject the version provider into the database.
	 *
	 * @param configuration Configuration for the database.
	 * @param schema        Schema of the database.
	 * @param creationContext      Context used when creating the database.
	 *
	 * @return Created database.
	 */
	public static JdbcDatabase newDatabase(
			DatabricksConfiguration configuration,
			SqlDataSchema schema,
			CreationContext creationContext) {
		// Each call builds its own DefaultTimeTravelServiceFactory from the same configuration, so
		// the database's time travel services connect with this configuration's connection string
		// and JDBC properties.
		return new JdbcDatabase(
				configuration,
				schema,
				creationContext,
				new DefaultTimeTravelServiceFactory(configuration)
		);
	}

	/**
	 * Retrieves the default version accessor factory used for this Databricks database.
	 *
	 * @param creationContext Creation context for the database.
	 * @param configuration   Database configuration.
	 *
	 * @return The default accessor factory for that configuration.
	 */
	public static JdbcDatabase.DefaultVersionAccessorFactory getDefaultFactory(
			CreationContext creationContext, DatabricksConfiguration configuration) {
		// The version factory gets a separate time travel factory built from the same
		// configuration. Nothing is shared with a database built by newDatabase.
		return new JdbcDatabase.DefaultVersionAccessorFactory(
				creationContext,
				new JdbcDatabase.DefaultVersionFactory(
						configuration,
						new DefaultTimeTravelServiceFactory(configuration)
				)
		);
	}

}
