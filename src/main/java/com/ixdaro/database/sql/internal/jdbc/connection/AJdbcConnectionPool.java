package com.ixdaro.database.sql.internal.jdbc.connection;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import jakarta.annotation.Nullable;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

/**
 * Base implementation of {@link IJdbcConnectionPool}.
 *
 */
public class AJdbcConnectionPool implements IJdbcConnectionPool {

	protected final String databaseQualifier;
	protected final HikariConfig config = new HikariConfig();
	/**
	 * Assigned by initDataSource from the constructors. The live pool settings below are read from
	 * and written to this object, not to config.
	 */
	protected HikariDataSource dataSource;

	/**
	 * Constructor.
	 *
	 * @param connectionString  JDBC connection string
	 * @param properties        additional properties
	 * @param maximumPoolSize   maximum number of connections that will be opened
	 * @param connectionTimeout connection timeout in milliseconds
	 * @param databaseQualifier database qualifier
	 */
	public AJdbcConnectionPool(
			final String connectionString,
			final Properties properties,
			final int maximumPoolSize,
			@Nullable final Long connectionTimeout,
			final String databaseQualifier) {
		// Initialize the pool configuration
		config.setDataSourceProperties(properties);
		config.setJdbcUrl(connectionString);
		// Set pool default settings
		config.setMaximumPoolSize(maximumPoolSize);
		// When null, the connection timeout stays at the HikariConfig default.
		if (connectionTimeout != null) {
			config.setConnectionTimeout(connectionTimeout);
		}
		this.databaseQualifier = databaseQualifier;
		// Runs as the last constructor step, so the pool is built from the fully set config.
		// Because it is called from a constructor, an override runs before any subclass field is
		// initialized.
		initDataSource();
	}

	/**
	 * Constructor.
	 *
	 * @param dataSource        datasource used to create the pool.
	 * @param maximumPoolSize   maximum number of connections that will be opened
	 * @param connectionTimeout connection timeout in milliseconds
	 * @param databaseQualifier database qualifier
	 */
	public AJdbcConnectionPool(
			final DataSource dataSource,
			final int maximumPoolSize,
			@Nullable final Long connectionTimeout,
			final String databaseQualifier) {
		// Initialize the pool configuration
		config.setDataSource(dataSource);
		// Set pool default settings
		config.setMaximumPoolSize(maximumPoolSize);
		if (connectionTimeout != null) {
			config.setConnectionTimeout(connectionTimeout);
		}
		this.databaseQualifier = databaseQualifier;
		initDataSource();
	}

	/**
	 * @return the JDBC connection string.
	 */
	public String getConnectionString() {
		// Only the connection-string constructor sets a JDBC URL on config.
		return config.getJdbcUrl();
	}

	/**
	 * @return maximum number of concurrent connections
	 */
	public int getMaximumConcurrentConnections() {
		// Read from the running pool, so this reflects setMaximumConcurrentConnections.
		return dataSource.getMaximumPoolSize();
	}

	/**
	 * @param maximumConnections maximum number of concurrent connections
	 */
	public void setMaximumConcurrentConnections(final int maximumConnections) {
		dataSource.setMaximumPoolSize(maximumConnections);
	}

	/**
	 * @return connection timeout in milliseconds
	 */
	public long getConnectionTimeout() {
		return dataSource.getConnectionTimeout();
	}

	/**
	 * @param connectionTimeoutMs connection timeout in milliseconds
	 */
	public void setConnectionTimeout(final long connectionTimeoutMs) {
		dataSource.setConnectionTimeout(connectionTimeoutMs);
	}

	/**
	 * @return Properties given as input to build connection.
	 */
	public Properties getProperties() {
		return config.getDataSourceProperties();
	}

	/**
	 * Builds internal {@link HikariDataSource}.
	 */
	protected void initDataSource() {
		this.dataSource = new HikariDataSource(config);
	}

	@Override
	public Connection openConnection() {
		try {
			// The caller owns the returned connection and must close it to give it back to the
			// pool.
			return dataSource.getConnection();
		} catch (final SQLException e) {
			// The checked SQLException is rethrown unchecked, with the database qualifier added to
			// the message.
			throw new IxdaRoRuntimeException("Failed to connect to database " + databaseQualifier, e);
		}
	}

	public void evictConnection(final Connection connection) {
		dataSource.evictConnection(connection);
	}

	@Override
	public void close() {
		// Closes the whole pool, not just a single connection.
		dataSource.close();
	}

	public String getDatabaseQualifier() {
		return databaseQualifier;
	}

}
