package com.ixdaro.database.databricks.internal.config;

import com.ixdaro.annotations.DeprecatedApi;
import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.databricks.api.DatabricksConnectionProperties;
import com.ixdaro.database.databricks.api.DatabricksDirectQuerySettings;
import com.ixdaro.database.databricks.private_.query.DatabricksSqlDialect;
import com.ixdaro.database.databricks.private_.query.DatabricksSqlFlavor;
import com.ixdaro.database.sql.internal.ASqlConfiguration;
import com.ixdaro.database.sql.internal.agg.function.ISqlAggregationFunction;
import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConfiguration;
import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConnectionHolder;
import com.ixdaro.database.sql.internal.jdbc.connection.JdbcConnectionHolder;
import com.ixdaro.database.sql.internal.jdbc.query.IJdbcFlavor;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.util.impl.QfsProperties;

import jakarta.annotation.Nullable;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import lombok.NonNull;

/**
 * Configuration for connecting to Databricks.
 *
 */
public class DatabricksConfiguration extends ASqlConfiguration implements IJdbcConfiguration {
	/** String identifying the Databricks DBMS. */
	private final static String DATABRICKS_QUALIFIER = "databricks";

	/**
	 * List of additional aggregation functions to use when creating a {@link SqlDialect} if the
	 * Databricks cluster supports vector aggregation.
	 */
	private final static List<ISqlAggregationFunction>
			ADDITIONAL_FUNCTIONS_WITH_VECTORS = new ArrayList<>();

	/**
	 * List of additional aggregation functions to use when creating a {@link SqlDialect} if the
	 * Databricks cluster does not support vector aggregation.
	 */
	private final static List<ISqlAggregationFunction>
			ADDITIONAL_FUNCTIONS_WITHOUT_VECTORS = new ArrayList<>();

	/** Settings used for this Databricks database. */
	private final DatabricksDirectQuerySettings settings;

	/** Connection string to connect to Databricks for retrievals. */
	private final String connectionString;

	/** Properties to use when creating a jdbc connection to Databricks.*/
	private final Properties jdbcProperties;

	/** Type of compute used for the Databricks instance. */
	private final ComputeType computeType;

	/** Connection string to connect to Databricks for feeding. */
	@Nullable
	private final String heavyLoadConnectionString;

	/**
	 * Constructor.
	 *
	 * @param properties Properties to use with the Databricks database.
	 * @param settings Settings to use with the Databricks database.
	 */
	public DatabricksConfiguration(
			@NonNull final DatabricksConnectionProperties properties,
			@NonNull final DatabricksDirectQuerySettings settings) {
		// The super call must come first, so the compute type is derived here from the raw
		// connection string and derived again below for the field. Both derivations must agree.
		super(
				new DatabricksSqlDialect(
						supportsVectorAggregation(
								extractComputeType(properties.getConnectionString()))));
		this.settings = settings;
		this.connectionString = properties.getConnectionString();
		this.heavyLoadConnectionString = properties.getHeavyLoadConnectionString();
		this.jdbcProperties = properties.getJdbcProperties();
		this.computeType = extractComputeType(this.connectionString);

		// The dialect and extra aggregation functions follow the retrieval connection's compute
		// type only, so the feeding connection must match it. For example, a warehouse feeding
		// string with a cluster retrieval string throws.
		if (heavyLoadConnectionString != null && !extractComputeType(heavyLoadConnectionString).equals(this.computeType)) {
			throw new IllegalArgumentException("The feeding connection string should connect to the same type of"
					+ " compute as the connection string. But the feeding connection string is " + extractComputeType(heavyLoadConnectionString)
					+ " while the connection string is " + this.computeType);
		}

		// Only clusters are version-checked. Each check opens a real connection during
		// construction, so an unreachable cluster makes the constructor throw. SQL warehouses skip
		// this.
		if (computeType.equals(ComputeType.CLUSTER)) {
			final DatabricksRuntimeVersionValidator versioning =
					getDatabricksVersion(connectionString, jdbcProperties);
			versioning.checkCompatibilityAndSupport();

			// The feeding cluster is checked on its own connection with the same JDBC properties.
			if (heavyLoadConnectionString != null) {
				final DatabricksRuntimeVersionValidator feedingVersioning =
						getDatabricksVersion(heavyLoadConnectionString, jdbcProperties);
				feedingVersioning.checkCompatibilityAndSupport();
			}
		}

		// The static lists are applied to this instance only here. Functions registered globally
		// after construction do not reach an existing configuration.
		if (supportsVectorAggregation()) {
			ADDITIONAL_FUNCTIONS_WITH_VECTORS.forEach(this::addAggregationFunction);
		} else {
			ADDITIONAL_FUNCTIONS_WITHOUT_VECTORS.forEach(this::addAggregationFunction);
		}
	}

	/**
	 * This is a substring match anywhere in the string. A null connection string throws
	 * NullPointerException.
	 */
	private static ComputeType extractComputeType(String connectionString) {
		// SQL warehouses are recognized by their HTTP path, anything else is a cluster
		return connectionString.contains("httpPath=/sql/1.0/warehouses/")
				? ComputeType.SQL_WAREHOUSE
				: ComputeType.CLUSTER;
	}

	/**
	 * @return <code>true</code> if vector aggregation is supported. Otherwise, it returns
	 *         <code>false</code>.
	 */
	public boolean supportsVectorAggregation() {
		return supportsVectorAggregation(computeType);
	}

	private static boolean supportsVectorAggregation(ComputeType computeType) {
		// Every value other than CLUSTER, including any added to the enum later, reports no vector
		// support.
		switch (computeType) {
			case CLUSTER:
				return true;
			default:
				return false;
		}
	}

	private static DatabricksRuntimeVersionValidator getDatabricksVersion(
			final String connectionString, final Properties jdbcProperties) {
		// Try-with-resources closes both the statement and this dedicated connection, whether the
		// query succeeds or fails.
		try (final Connection connection = openConnection(connectionString, jdbcProperties);
				Statement statement = connection.createStatement()) {
			statement.execute("SELECT current_version().dbr_version as ver;");
			statement.getResultSet().next();
			// The column is read by the alias given in the query above, so the two names must stay
			// identical.
			final String verStr = statement.getResultSet().getString("ver");

			// A malformed version string throws from parsing. That is not a SQLException, so it
			// escapes without the startup-failure wrapping.
			return DatabricksRuntimeVersionValidator.fromVersionString(verStr);
		} catch (SQLException e) {
			throw new IxdaRoRuntimeException(
					"Failed to identify Databricks Runtime version at application startup", e);
		}
	}

	/**
	 * Creates a {@link DatabaseId} for the Databricks database.
	 *
	 * @return Created {@link DatabaseId}.
	 */
	public static DatabaseId createDatabaseId() {
		return DatabaseId.create(DATABRICKS_QUALIFIER);
	}

	/**
	 * Opens a connection to the Databricks database.
	 *
	 * @return Created connection.
	 */
	@Override
	public Connection openConnection() {
		// getConnectionHolder returns a new holder on every call, so no holder state carries over
		// between calls.
		return getConnectionHolder().getOrOpenConnection();
	}

	private static Connection openConnection(
			final String connectionString,
			final Properties jdbcProperties) {
		try {
			// The driver receives a copy made by QfsProperties.clone rather than the
			// configuration's own Properties instance.
			return DriverManager.getConnection(connectionString, QfsProperties.clone(jdbcProperties));
		} catch (SQLException e) {
			throw new IxdaRoRuntimeException("Error opening a new connection to Databricks", e);
		}
	}

	@Override
	public Connection openHeavyLoadConnection() {
		return getHeavyLoadConnectionHolder().getOrOpenConnection();
	}

	@Override
	public IJdbcConnectionHolder getConnectionHolder() {
		return getActualConnectionHolder(connectionString);
	}

	@Override
	public IJdbcConnectionHolder getHeavyLoadConnectionHolder() {
		// Without a feeding string, heavy loads go through the retrieval connection string.
		final String actualConnectionString = heavyLoadConnectionString == null
				? connectionString : heavyLoadConnectionString;
		return getActualConnectionHolder(actualConnectionString);
	}

	private IJdbcConnectionHolder getActualConnectionHolder(final String actualConnectionString) {
		// Opening is deferred to the holder's supplier. Building a holder opens nothing.
		return new JdbcConnectionHolder(() -> openConnection(
				actualConnectionString,
				jdbcProperties)
		);
	}

	@Override
	public void close() {
		// Nothing is required
	}

	@Override
	public IJdbcFlavor getSqlFlavor() {
		// The map is copied, so a flavor keeps the functions registered when it was built. Later
		// additions to this configuration do not reach it.
		return new DatabricksSqlFlavor(Map.copyOf(getAggregationFunctionMap()), sqlDialect);
	}

	/**
	 * Registers an aggregation function that will be used with all Databricks configurations if the
	 * Databricks cluster supports vector aggregation.
	 * <p>
	 * If you want to register aggregation functions for a specific database, use the non-static method
	 * {@link #addAggregationFunction(ISqlAggregationFunction)}.
	 *
	 * @param aggregationFunction Function to add.
	 *
	 * @see #addAggregationFunction(ISqlAggregationFunction)
	 */
	@Deprecated(since = "6.1", forRemoval = true)
	@DeprecatedApi(
			forRemoval = "true",
			rationale = "Use the non-static #addAggregationFunction() method")
	public static void addGlobalAggregationFunctionWithVectors(
			final ISqlAggregationFunction aggregationFunction) {
		// This only affects configurations constructed after the call, since the constructor reads
		// the list once.
		ADDITIONAL_FUNCTIONS_WITH_VECTORS.add(aggregationFunction);
	}

	/**
	 * Registers an aggregation function that will be used with all Databricks configurations if the
	 * Databricks cluster does not support vector aggregation.
	 * <p>
	 * If you want to register aggregation functions for a specific database, use the non-static method
	 * {@link #addAggregationFunction(ISqlAggregationFunction)}.
	 *
	 * @param aggregationFunction Function to add.
	 *
	 * @see #addAggregationFunction(ISqlAggregationFunction)
	 */
	@Deprecated(since = "6.1", forRemoval = true)
	@DeprecatedApi(
			forRemoval = "true",
			rationale = "Use the non-static #addAggregationFunction() method")
	public static void addGlobalAggregationFunctionWithoutVectors(
			final ISqlAggregationFunction aggregationFunction) {
		// This only affects configurations constructed after the call, since the constructor reads
		// the list once.
		ADDITIONAL_FUNCTIONS_WITHOUT_VECTORS.add(aggregationFunction);
	}

	@Override
	public DatabricksDirectQuerySettings getSettings() {
		return this.settings;
	}

	/**
	 * @return Connection string used to connect to Databricks for retrievals.
	 */
	public String getConnectionString() {
		return connectionString;
	}

	/**
	 * @return Connection string used to connect to Databricks for data feeding.
	 */
	@Nullable
	public String getHeavyLoadConnectionString() {
		return heavyLoadConnectionString;
	}

	private enum ComputeType {
		SQL_WAREHOUSE,
		CLUSTER;
	}

}
