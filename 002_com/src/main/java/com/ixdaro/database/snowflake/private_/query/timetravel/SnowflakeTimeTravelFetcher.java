/*
 * Finds the most recent LAST_ALTERED time of a set of Snowflake tables and returns it, pushed
 * forward by a configured margin, as the time-travel timestamp. The public method opens a tracing
 * span. Inside it, the private worker checks the input, builds the SQL with the static builder and
 * runs it on the configured connection with the discovery timeout. It then reads the single
 * TIMESTAMP column of the first row.
 */
package com.ixdaro.database.snowflake.private_.query.timetravel;

import com.ixdaro.database.commons.internal.ObservabilityUtil;
import com.ixdaro.database.snowflake.internal.config.SnowflakeConfiguration;
import com.ixdaro.database.sql.internal.jdbc.query.JdbcQueryUtil;
import com.ixdaro.database.sql.internal.jdbc.query.ResultSetHolder;
import com.ixdaro.database.sql.internal.query.ExecutableQueryWithPositionalParameters;
import com.ixdaro.database.sql.internal.query.model.SqlFragment;
import com.ixdaro.database.sql.internal.query.timetravel.ITimeTravelService;
import com.ixdaro.database.sql.internal.query.timetravel.TimeTravelExternalTimestampInformation;
import com.ixdaro.database.sql.internal.schema.NamedExternalTable;
import com.ixdaro.fwk.IxdaRoRuntimeException;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.context.Scope;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/** Snowflake implementation of {@link ITimeTravelService.ITimeTravelTimestampFetcher}. */
public class SnowflakeTimeTravelFetcher
		implements ITimeTravelService.ITimeTravelTimestampFetcher {

	private final SnowflakeConfiguration config;

	public SnowflakeTimeTravelFetcher(final SnowflakeConfiguration config) {
		this.config = config;
	}

	@Override
	public TimeTravelExternalTimestampInformation fetchTimeTravelInformation(
			final Collection<NamedExternalTable> externalTables) {
		final Span span =
				ObservabilityUtil
						.buildSpanNotStarted(Span.current(), "Fetch time of last remote update")
						.setAttribute("database", "JDBC")
						.startSpan();
		// Making the span current lets the Span.current() call in the worker attach the SQL
		// attributes to this span. Only IxdaRoRuntimeException is recorded on the span, but the
		// finally block ends the span on every exit.
		try (Scope scope = span.makeCurrent()) {
			return doFetchTimeTravelInformation(externalTables);
		} catch (IxdaRoRuntimeException e) {
			span.recordException(e);
			throw e;
		} finally {
			span.end();
		}
	}

	private TimeTravelExternalTimestampInformation doFetchTimeTravelInformation(
			final Collection<NamedExternalTable> externalTables) {
		// An empty collection would give no catalog groups, so the builder would take its
		// multi-catalog branch and emit a FROM with empty parentheses.
		if (externalTables.isEmpty()) {
			throw new IxdaRoRuntimeException("The list of tables should not be empty");
		}
		try {
			final SqlFragment sqlFragment = buildTimeTravelQuery(externalTables);
			// The empty map means no extra parameters are passed; all table names are already in
			// the fragment.
			final ExecutableQueryWithPositionalParameters query =
					ExecutableQueryWithPositionalParameters.from(
							config.getSqlFlavor().sqlDialect(),
							sqlFragment,
							Map.of(),
							config.getSettings().timeTravelDiscoveryQueryTimeout());
			Span.current()
					.setAttribute("sql-query", query.getSql())
					.setAttribute("sql-query-params", query.getParameters().toString());
			try (final ResultSetHolder resultSetHolder =
					JdbcQueryUtil.runQuery(
							JdbcQueryUtil.buildQueryWorkerFactory(config),
							config.getConnectionHolder(),
							query)) {

				final ResultSet result = resultSetHolder.getResultSet();
				// An aggregate without GROUP BY normally yields one row. A null max means no
				// listed table matched in INFORMATION_SCHEMA.
				if (!result.next()) {
					throw new IxdaRoRuntimeException(
							"No records available for retrieving the last timestamp");
				} else if (result.getObject(TIMESTAMP_COLUMN) == null) {
					throw new IxdaRoRuntimeException(
							"Something went wrong when retrieving the last timestamp,"
									+ " check if the tables "
									+ externalTables
									+ " exist in the external database");
				}

				// The margin is added to the remote epoch milliseconds; for example, a
				// LAST_ALTERED of 1000 ms with a 5 s margin gives 6000 ms.
				final long lastAlteredMargin = config.getSettings().lastAlteredMargin().toMillis();
				return new TimeTravelExternalTimestampInformation(
						Instant.ofEpochMilli(result.getLong(TIMESTAMP_COLUMN) + lastAlteredMargin));
			}
		} catch (final SQLException e) {
			// Wraps SQL failures from running the query and from reading the result columns alike.
			throw new IxdaRoRuntimeException(
					"Something went wrong when retrieving the last timestamp", e);
		}
	}

	/**
	 * Return the sql query to find out the last remote timestamp for the given tables.
	 *
	 * <p>The last modification time is read from the "LAST_ALTERED" column of the
	 * INFORMATION_SCHEMA.TABLES table.
	 */
	static SqlFragment buildTimeTravelQuery(final Collection<NamedExternalTable> externalTables) {
		SqlFragment sqlFragment = new SqlFragment();
		final Map<String, List<NamedExternalTable>> tablesByCatalog =
				externalTables.stream().collect(Collectors.groupingBy(NamedExternalTable::getCatalogName));
		// A single catalog needs no outer query. With catalogs A and B the result is SELECT
		// max(TIMESTAMP) ... FROM (<A> UNION ALL <B>). groupingBy does not fix the order of the
		// sub-selects, but max makes that order irrelevant.
		if (tablesByCatalog.size() == 1) {
			final Map.Entry<String, List<NamedExternalTable>> singleEntry =
					tablesByCatalog.entrySet().iterator().next();
			buildTimeTravelQueryForCatalog(singleEntry.getValue(), singleEntry.getKey(), sqlFragment);
		} else {
			sqlFragment.append("SELECT max(TIMESTAMP) as TIMESTAMP FROM (");
			boolean first = true;
			for (Map.Entry<String, List<NamedExternalTable>> entry : tablesByCatalog.entrySet()) {
				if (!first) {
					sqlFragment.append(" UNION ALL ");
				}
				buildTimeTravelQueryForCatalog(entry.getValue(), entry.getKey(), sqlFragment);
				first = false;
			}
			sqlFragment.append(")");
		}
		return sqlFragment;
	}

	/**
	 * Timestamp column name used in this class. Queries must contain a TIMESTAMP column expressing
	 * the timestamp of the last database update.
	 */
	private static final String TIMESTAMP_COLUMN = "TIMESTAMP";

	/**
	 * Each sub-select returns LAST_ALTERED converted by DATE_PART to epoch milliseconds, which the
	 * fetcher reads with getLong.
	 */
	private static void buildTimeTravelQueryForCatalog(
			final List<NamedExternalTable> externalTables,
			final String catalog,
			final SqlFragment sqlFragment) {
		// The catalog is written twice: once as a double-quoted identifier, with embedded quotes
		// doubled, to reach its INFORMATION_SCHEMA, and once as a literal to filter TABLE_CATALOG.
		sqlFragment
				.append("SELECT DATE_PART(epoch_millisecond, max(LAST_ALTERED)) AS TIMESTAMP ")
				.append("FROM \"")
				.append(catalog.replace("\"", "\"\""))
				.append("\".INFORMATION_SCHEMA.TABLES WHERE ")
				.append("TABLE_CATALOG=")
				.appendLiteral(catalog)
				.append(" AND (");
		// Builds one (schema AND name) condition per table joined by OR. Two tables give
		// (TABLE_SCHEMA=s1 AND TABLE_NAME=t1) OR (TABLE_SCHEMA=s2 AND TABLE_NAME=t2).
		IntStream.range(0, externalTables.size())
				.forEach(
						tableIdx -> {
							if (tableIdx > 0) {
								sqlFragment.append(" OR ");
							}
							final NamedExternalTable table = externalTables.get(tableIdx);
							sqlFragment
									.append("(TABLE_SCHEMA=")
									.appendLiteral(table.getSchemaName())
									.append(" AND TABLE_NAME=")
									.appendLiteral(table.getTableName())
									.append(")");
						});
		// Closes the parenthesis opened after AND, so the OR chain cannot escape the catalog
		// filter.
		sqlFragment.append(")");
	}
}
