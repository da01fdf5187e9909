/*
 * Reads the current time from the Snowflake database instead of the local clock. Each call to
 * currentTimeMillis runs SELECT CURRENT_TIMESTAMP(3) through the shared JDBC query utilities,
 * using the configuration's dialect and connection holder and the given timeout. It returns the
 * single row's value as epoch milliseconds and rethrows JDBC failures as an unchecked exception.
 */
package com.ixdaro.database.snowflake.private_.query.timetravel;

import com.ixdaro.database.snowflake.internal.config.SnowflakeConfiguration;
import com.ixdaro.database.sql.internal.jdbc.query.JdbcQueryUtil;
import com.ixdaro.database.sql.internal.jdbc.query.ResultSetHolder;
import com.ixdaro.database.sql.internal.query.ExecutableQueryWithPositionalParameters;
import com.ixdaro.database.sql.internal.query.model.SqlFragment;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.time.ICurrentTimeSupplier;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Duration;
import java.util.Map;

import lombok.AllArgsConstructor;

/**
 * {@link ICurrentTimeSupplier} of a Snowflake database. Its goal is to retrieve the current
 * timestamp on the database.
 *
 */
@AllArgsConstructor
public class SnowflakeCurrentTimeSupplier implements ICurrentTimeSupplier {

	private final SnowflakeConfiguration configuration;

	/**
	 * Applied to every query this supplier runs; each call makes one database round trip.
	 */
	private final Duration timeout;

	@Override
	public long currentTimeMillis() {
		try {
			// Precision 3 returns millisecond digits, which matches the millisecond value this
			// method returns.
			final String sqlQuery = "SELECT CURRENT_TIMESTAMP(3)";
			final ExecutableQueryWithPositionalParameters query =
				ExecutableQueryWithPositionalParameters.from(
					configuration.getSqlFlavor().sqlDialect(),
					new SqlFragment(sqlQuery),
					Map.of(),
					timeout);
			// Try-with-resources closes the holder once the timestamp has been read, so the result
			// set never outlives this call.
			try (ResultSetHolder resultSetHolder = JdbcQueryUtil.runQuery(
					JdbcQueryUtil.buildQueryWorkerFactory(configuration),
					configuration.getConnectionHolder(),
					query)) {
				final Timestamp currentTime = getTimestamp(resultSetHolder, sqlQuery);
				return currentTime.getTime();
			}
		} catch (SQLException e) {
			throw new IxdaRoRuntimeException(
					"Failed to retrieve current timestamp from Snowflake database", e);
		}
	}

	/**
	 * Requires exactly one row. A second row throws before the loop can continue, and zero rows or
	 * a NULL first column both end with the no-result exception.
	 */
	private static Timestamp getTimestamp(final ResultSetHolder resultSetHolder, final String sqlQuery) throws SQLException {
		final ResultSet result = resultSetHolder.getResultSet();
		Timestamp currentTime = null;
		while (result.next()) {
			currentTime = result.getTimestamp(1);
			if (result.next()) {
				throw new IxdaRoRuntimeException(
						"Query " + sqlQuery + " returned multiple rows when only one was expected.");
			}
		}
		if (currentTime == null) {
			throw new IxdaRoRuntimeException("Query " + sqlQuery + " did not return any result.");
		}
		return currentTime;
	}

}
