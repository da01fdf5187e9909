/*
 * Connects the runtime to BigQuery from a credentials path and a string option map. Each entry
 * point first validates the map against the option groups it accepts, then parses cache, timeout
 * and discoverer options from it. connectToDatabase also builds the database settings and installs
 * a BigqueryManager that is connected through a database holder. createTemporaryDatabaseManager
 * returns a separate, configured manager without creating the database, and getCache reads the
 * cache flag from the installed manager.
 */
package io.vallarel.directquery.bigquery.private_;

import com.ixdaro.database.bigquery.api.BigqueryDatabaseSettings;
import com.ixdaro.database.bigquery.internal.BigqueryConfiguration;
import com.ixdaro.database.sql.api.schema.EmulatedTimeTravelDescription;

import io.vallarel.runtime.internal.DataManager;
import io.vallarel.runtime.private_.directquery.sql.DirectQueryOptionsUtils;
import io.vallarel.runtime.private_.sql.ASqlDatabaseApi;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Optional;

/**
 * Manages the external database.
 *
 */
public class BigqueryDatabaseApi extends ASqlDatabaseApi<BigqueryManager> {

	/** Key of the BigQuery database. */
	public static final String BIGQUERY_KEY = "BIGQUERY";

	/**
	 * Creates an instance of BigQueryDatabaseApi.
	 */
	public BigqueryDatabaseApi(DataManager manager) {
		super(manager);
	}

	public String getKey() {
		return BIGQUERY_KEY;
	}

	public void connectToDatabase(String credentialsFilePath, String password, Map<String, String> options) {
		validateOptions(options);
		final BigqueryDatabaseSettings settings = generateBigqueryDatabaseSettings(options);

		// USE_CACHE is looked up by its enum name, with true passed as the fallback value.
		final boolean useCache =
				DirectQueryOptionsUtils.parseUseCache(BigQuerySpecificOptions.USE_CACHE.name(), options, true);

		// The manager must be built here, before getManager is called on the next line.
		buildManager(() -> new BigqueryManager(this.dataManager));

		// A null credentials path stays null, and BigqueryManager then falls back to application
		// default credentials.
		getManager()
				.connectToBigquery(
						Optional.ofNullable(credentialsFilePath).map(Paths::get).orElse(null),
						DirectQueryOptionsUtils.BaseOptions.parseExternalDatabaseQueryTimeout(options),
						settings,
						DirectQueryOptionsUtils.DiscovererOptions.parseDiscovererOptions(options),
						useCache);
	}

	/**
	 * Checks keys against the base, discoverer, time-travel, emulated time-travel and
	 * BigQuery-specific option groups, before anything is parsed or connected.
	 */
	private void validateOptions(Map<String, String> options) {
		DirectQueryOptionsUtils.validateOptions(
				options,
				DirectQueryOptionsUtils.BaseOptions.class,
				DirectQueryOptionsUtils.DiscovererOptions.class,
				DirectQueryOptionsUtils.TimeTravelOptions.class,
				DirectQueryOptionsUtils.EmulatedTimeTravelOptions.class,
				BigQuerySpecificOptions.class);
	}

	private static BigqueryDatabaseSettings generateBigqueryDatabaseSettings(Map<String, String> options) {
		final EmulatedTimeTravelDescription emulatedTimeTravel =
				DirectQueryOptionsUtils.EmulatedTimeTravelOptions.parseEmulatedTimeTravel(options);
		// Native time travel defaults to "true" only when no emulated time travel was parsed. For
		// example, with emulated time travel present the default becomes "false", though an
		// explicit time-travel option still overrides it.
		final String nativeTimeTravelDefaultValue = Boolean.toString(emulatedTimeTravel == null);

		return BigqueryDatabaseSettings.builder()
				.maxSubQueriesAllowedInMultiStepQuery(
						DirectQueryOptionsUtils.BaseOptions.parseMaxSubQueriesAllowedInMultiStepQuery(options))
				.getByKeyBehavior(DirectQueryOptionsUtils.BaseOptions.parseGetByKeyBehavior(options))
				.useClusteringFields(DirectQueryOptionsUtils.BaseOptions.parseUseClusteringFields(options))
				.feedingQueryTimeout(DirectQueryOptionsUtils.BaseOptions.parseExternalDatabaseFeedingQueryTimeout(options))
				.emulatedTimeTravelDescription(emulatedTimeTravel)
				.useNativeTimeTravel(
						DirectQueryOptionsUtils.TimeTravelOptions.parseUseTimeTravel(options, nativeTimeTravelDefaultValue))
				.build();
	}

	/**
	 * Unlike connectToDatabase, this builds no database settings and does not replace the held
	 * manager; the returned manager is connected but has no database created.
	 */
	@Override
	public BigqueryManager createTemporaryDatabaseManager(
      final String credentialsFilePath,
      final String password,
      final Map<String, String> options) {
		validateOptions(options);

		final boolean useCache =
				DirectQueryOptionsUtils.parseUseCache(BigQuerySpecificOptions.USE_CACHE.name(), options, true);

		final BigqueryManager bigqueryManager = new BigqueryManager(this.dataManager);
		bigqueryManager.setConfigAndSettingsConnectionToBigquery(
				Optional.ofNullable(credentialsFilePath).map(Paths::get).orElse(null),
				DirectQueryOptionsUtils.BaseOptions.parseExternalDatabaseQueryTimeout(options),
				DirectQueryOptionsUtils.DiscovererOptions.parseDiscovererOptions(options),
				useCache);
		return bigqueryManager;
	}

	/**
	 * This relies on connectToDatabase having already built the manager.
	 */
	public Boolean getCache() {
		return getManager().config().useCache();
	}

	/** Options specific to BigQuery. */
	public enum BigQuerySpecificOptions {
		USE_CACHE
	}
}
