package com.ixdaro.database.databricks.private_.query.timetravel;

import com.ixdaro.database.api.DatabaseLoggerConstants;
import com.ixdaro.database.databricks.api.DatabricksDatabaseSettings;
import com.ixdaro.database.databricks.internal.config.DatabricksConfiguration;
import com.ixdaro.database.internal.ObservabilityUtil;
import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConnectionHolder;
import com.ixdaro.database.sql.internal.jdbc.query.JdbcQueryUtil;
import com.ixdaro.database.sql.internal.jdbc.query.ResultSetHolder;
import com.ixdaro.database.sql.internal.query.ExecutableQueryWithPositionalParameters;
import com.ixdaro.database.sql.internal.query.ISqlDialect;
import com.ixdaro.database.sql.internal.query.model.SqlFragment;
import com.ixdaro.database.sql.internal.query.timetravel.ITimeTravelService;
import com.ixdaro.database.sql.internal.schema.NamedExternalTable;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.context.Scope;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.jspecify.annotations.Nullable;

/**
 * Looks up the latest Delta version of each external table. Views are found first and left out,
 * because Databricks cannot time-travel on them.
 */
public class DatabricksTimeTravelFetcher implements ITimeTravelService.ITimeTravelVersionFetcher {

	private final DatabricksConfiguration config;
	private final Duration timeTravelDiscoveryQueryTimeout;
	private final DatabricksDatabaseSettings.TimeTravelPolicy timeTravelPolicy;

	private static final String VERSION_COLUMN = "version";
	private static final String VIEW_NAME_COLUMN = "viewName";
	private static final String TABLE_INDEX_COLUMN = "tableIndex";

	public DatabricksTimeTravelFetcher(DatabricksConfiguration config,
			DatabricksDatabaseSettings.TimeTravelPolicy timeTravelPolicy,
			Duration timeTravelDiscoveryQueryTimeout) {
		this.config = config;
		this.timeTravelDiscoveryQueryTimeout = timeTravelDiscoveryQueryTimeout;
		this.timeTravelPolicy = timeTravelPolicy;
	}

	@Override
	public @Nullable DatabricksTimeTravelTableVersionInformation fetchTimeTravelInformation(
			final Collection<NamedExternalTable> externalTables) {

		// An empty input returns null before the policy is checked, so it never opens a span or
		// runs a query. Callers treat null as "no information".
		if (externalTables.isEmpty()) {
			return null;
		}

		// DISABLED stops here, so the switch in doFetchTimeTravelInformation only ever sees the
		// other policies.
		if (timeTravelPolicy == DatabricksDatabaseSettings.TimeTravelPolicy.DISABLED) {
			return null;
		}

		final Span span = ObservabilityUtil
				.buildSpanNotStarted(Span.current(), "Fetch time of last remote update")
				.setAttribute(ObservabilityUtil.TAG_DATABASE, "JDBC")
				.startSpan();
		// The span is made current so that identifyTablesTimestamps can attach the SQL text to it
		// through Span.current().
		try (final Scope ignored = span.makeCurrent()) {
			return doFetchTimeTravelInformation(externalTables);
		} catch (final RuntimeException e) {
			// SQLExceptions are already wrapped as IxdaRoRuntimeException below, so catching
			// RuntimeException records every failure on the span before rethrowing it.
			span.recordException(e).setStatus(StatusCode.ERROR);
			throw e;
		} finally {
			span.end();
		}
	}

	private @Nullable DatabricksTimeTravelTableVersionInformation doFetchTimeTravelInformation(
			Collection<NamedExternalTable> externalTables) {
		// Step 1 : identify all views
		// One of the Databricks time travel wall is that views are not supported
		final Set<ViewId> views = identifyViewsForTimeTravel(externalTables);

		// Step 2 : decide what is supported and what is not
		switch (timeTravelPolicy) {
		case STRICT -> {
			// With STRICT policy, all tables MUST support time-travel
			if (!views.isEmpty()) {
				throw new IxdaRoRuntimeException("You have views " + views
						+ " in your data model. Databricks does not support time-travel for views. You can enable time-travel"
						+ " for mixed data model through " + DatabricksDatabaseSettings.class.getSimpleName()
						+ "#" + DatabricksDatabaseSettings.TimeTravelPolicy.class.getSimpleName());
			}
		}
		case LAX -> {
			// Views are tolerated: they are simply left out of time-travel
		}
		// DISABLED already returned in fetchTimeTravelInformation, so only a policy value not
		// handled above reaches this branch.
		default ->
			throw new IxdaRoRuntimeException("Unexpected time travel policy setting " + timeTravelPolicy);
		}

		// Step 3 : remove all the views from the tables, they can not support time travel
		final List<NamedExternalTable> deltaTables = externalTables.stream().filter(table -> {
					// ViewId equality compares catalog, schema and name as exact strings, so a
					// table is filtered out only if its names match the view listing exactly.
					final ViewId tableAsView = new ViewId(table.getCatalogName(), table.getSchemaName(),
							table.getTableName());
					return !views.contains(tableAsView);
				}
		).toList();

		// Step 4 : parse the tables left to get for each of them what was their last version
		return identifyTablesTimestamps(deltaTables, views);
	}

	/**
	 * This method will retrieve all the tables that are actually views in the given table names.
	 * 
	 * @param externalTables The tables
	 * @return Set of the actual views that were retrieved
	 */
	private Set<ViewId> identifyViews(Collection<NamedExternalTable> externalTables) {
		// 1. Gather all the tables, and for each list the tables per schema, then per catalog
		final Set<ViewId> viewsTracker = new HashSet<>();

		// Tables are grouped by catalog, then schema, so that one SHOW VIEWS query runs per
		// schema. Example: tables in c.s1, c.s1 and c.s2 run two queries.
		final Map<String, Map<String, List<NamedExternalTable>>> tableBySchemaByCatalog = externalTables.stream()
				.collect(Collectors.groupingBy(
						NamedExternalTable::getCatalogName, Collectors.groupingBy(
								NamedExternalTable::getSchemaName)));

		final ISqlDialect sqlDialect = config.getSqlFlavor().sqlDialect();

		// 2. For each schema/catalog, request which tables are actually views
		tableBySchemaByCatalog.forEach((catalogName, tableBySchema) -> tableBySchema.forEach((
				schemaName, tableInSchema) -> {
			final List<String> tables = tableInSchema.stream().map(NamedExternalTable::getTableName).toList();
			final ExecutableQueryWithPositionalParameters query = ExecutableQueryWithPositionalParameters.from(
					sqlDialect,
					new SqlFragment("SHOW VIEWS FROM " + sqlDialect.fullyQualifiedSchemaName(catalogName,
							schemaName)), Map.of(), timeTravelDiscoveryQueryTimeout
					);
			// The wrapped holder sets the catalog on the connection before the query runs.
			try (final ResultSetHolder resultSetHolder = JdbcQueryUtil.runQuery(
					JdbcQueryUtil.buildQueryWorkerFactory(config),
					// The catalog name needs to be set for the query to be effective
					new ConnectionHolderSettingCatalogName(config.getConnectionHolder(), catalogName),
					query
			)) {
				final ResultSet result = resultSetHolder.getResultSet();
				while (result.next()) {
					// Fetch if the result is a view
					final String identifiedView = result.getString(VIEW_NAME_COLUMN);
					// Views in the schema that are not among the requested tables are not tracked.
					if (tables.contains(identifiedView)) {
						viewsTracker.add(new ViewId(catalogName, schemaName, result.getString(VIEW_NAME_COLUMN)));
					}
				}
			} catch (final SQLException e) {
				throw new IxdaRoRuntimeException("Something went wrong when trying to identify views", e);
			}
		}));
		return viewsTracker;
	}

	private Set<ViewId> identifyViewsForTimeTravel(final Collection<NamedExternalTable> externalTables) {
		final Set<ViewId> viewsTracker = identifyViews(externalTables);
		viewsTracker.forEach(view ->
				// Log a trace saying that the given table is not compatible with time travel
				DatabaseLoggerConstants.TIME_TRAVEL_LOGGER.info(() -> "Table " + view
						+ " is actually a view, which does not support time-travel on Databricks")
		);
		return viewsTracker;
	}

	/**
	 * Query to fetch the last version of all the given {@code tables} when available for
	 * time-travel.
	 *
	 * @param deltaTables The {@link List} of tables to check
	 * @param views       A {@link Set} of the all views actually present in the database
	 * @return The latest versions for all the tables
	 */
	private DatabricksTimeTravelTableVersionInformation identifyTablesTimestamps(
			List<NamedExternalTable> deltaTables,
			final Set<ViewId> views) {
		// Query the remote to get the last version
		final Map<NamedExternalTable, Integer> versionPerTable = new ConcurrentHashMap<>();
		if (deltaTables.isEmpty()) {
			return new DatabricksTimeTravelTableVersionInformation(versionPerTable, views);
		}
		// Build the query manually, as a union of one sub-query per table
		final SqlFragment sqlFragment = new SqlFragment();
		// The first sub-query is appended bare and each later one is wrapped. Example: for tables
		// a and b this builds "SELECT 0 AS tableIndex, max(version) AS version FROM (DESCRIBE HISTORY a)
		// UNION ALL (SELECT 1 AS tableIndex, max(version) AS version FROM (DESCRIBE HISTORY b))".
		boolean first = true;

		final ISqlDialect sqlDialect = config.getSqlFlavor().sqlDialect();
		final Function<NamedExternalTable, String> subQuery = externalTable -> "SELECT " + deltaTables.indexOf(externalTable) + " AS " + TABLE_INDEX_COLUMN
				+ ", max(version) AS version FROM (DESCRIBE HISTORY "
				+ sqlDialect.fullyQualifiedTableName(new SqlTableId(externalTable.getCatalogName(),
				externalTable.getSchemaName(), externalTable.getTableName())) + ")";
		for (final NamedExternalTable table : deltaTables) {
			if (first) {
				first = false;
				sqlFragment.append(subQuery.apply(table));
			} else {
				sqlFragment.append(" UNION ALL (" + subQuery.apply(table) + ")");
			}
		}

		// Run it
		try {
			final ExecutableQueryWithPositionalParameters query = ExecutableQueryWithPositionalParameters.from(
					sqlDialect,
					sqlFragment, Map.of(), timeTravelDiscoveryQueryTimeout
					);
			// This span is the one made current in fetchTimeTravelInformation.
			Span.current()
					.setAttribute(ObservabilityUtil.TAG_SQL_QUERY_TEXT, query.getSql())
					.setAttribute(ObservabilityUtil.TAG_SQL_QUERY_PARAMETERS, query.getParameters().toString());

			// Wait for results
			try (final ResultSetHolder resultSetHolder = JdbcQueryUtil.runQuery(
					JdbcQueryUtil.buildQueryWorkerFactory(config),
					config.getConnectionHolder(),
					query
			)) {
				// Retrieve and store all our results
				final ResultSet result = resultSetHolder.getResultSet();
				// The aggregate gives exactly one row per sub-query, in no set order: each row is
				// mapped to its table by the index that its sub-query selects.
				while (result.next()) {
					versionPerTable.put(deltaTables.get(result.getInt(TABLE_INDEX_COLUMN)), result.getInt(VERSION_COLUMN));
				}
			}
		} catch (SQLException e) {
			throw new IxdaRoRuntimeException("Something went wrong when retrieving the last timestamp", e);
		}
		return new DatabricksTimeTravelTableVersionInformation(versionPerTable, views);
	}

	/**
	 * Key for view lookups. Lombok equality and hash over all three names make it usable in sets.
	 */
	@Getter
	@AllArgsConstructor
	@EqualsAndHashCode
	@ToString
	static class ViewId {
		private final String catalogName;
		private final String schemaName;
		private final String viewName;
	}

	/**
	 * Connection holder that sets the given catalog on every connection it hands out and forwards
	 * all other calls unchanged.
	 */
	private record ConnectionHolderSettingCatalogName(
			IJdbcConnectionHolder delegate, String catalogName) implements IJdbcConnectionHolder {
		@Override
		public Connection getOrOpenConnection() {
			final Connection connection = delegate.getOrOpenConnection();
			try {
				// If setting the catalog fails, it is only logged and the connection is still
				// returned. The query then runs against the connection's current catalog.
				connection.setCatalog(catalogName);
			} catch (final SQLException e) {
				DatabaseLoggerConstants.TIME_TRAVEL_LOGGER.log(java.util.logging.Level.INFO, "Failed to set catalog name", e);
			}
			return connection;
		}

		@Override
		public void beginStatementExecution() {
			delegate.beginStatementExecution();
		}

		@Override
		public void endStatementExecution() {
			delegate.endStatementExecution();
		}

		@Override
		public void close() {
			delegate.close();
		}
	}

}
