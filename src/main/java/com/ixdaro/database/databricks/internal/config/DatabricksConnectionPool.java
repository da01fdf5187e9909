/*
 * Pools Databricks connections over a driver DataSource, which goes to the superclass.
 * openConnection retries failed attempts with no delay and gives up after five failures in total.
 * getDatabricksDataSource reads the DataSource back from the inherited config and casts it to the
 * driver type.
 */
package com.ixdaro.database.databricks.internal.config;

import com.ixdaro.database.sql.internal.jdbc.connection.AJdbcConnectionPool;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.databricks.client.jdbc.DataSource;

import java.sql.Connection;
import java.sql.SQLException;

import org.jspecify.annotations.Nullable;

/**
 * Connection pool for Databricks.
 */
public class DatabricksConnectionPool extends AJdbcConnectionPool {

	private static final String DATABASE_QUALIFIER = "Databricks";

	private static final int MAX_ATTEMPTS = 5;

	public DatabricksConnectionPool(
			final DataSource dataSource,
			final int maximumPoolSize,
			@Nullable final Long connectionTimeout) {
		super(dataSource, maximumPoolSize, connectionTimeout, DATABASE_QUALIFIER);
	}

	@Override
	public Connection openConnection() {
		// Failures 1 to 4 are caught and retried at once. The fifth raises an
		// IxdaRoRuntimeException that wraps that last SQLException. Earlier exceptions are
		// dropped.
		int attempts = 0;
		while (true) {
			try {
				return dataSource.getConnection();
			} catch (final SQLException e) {
				if (++attempts >= MAX_ATTEMPTS) {
					throw new IxdaRoRuntimeException("Error opening a new connection to Databricks", e);
				}
			}
		}
	}

	public DataSource getDatabricksDataSource() {
		return (DataSource) config.getDataSource();
	}
}
