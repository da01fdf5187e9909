/*
 * Determines, for a set of external Snowflake tables and views, the instant at which each was last
 * changed, for time-travel use. fetchTimeTravelInformation first fills two shared caches under a
 * lock: the kind of each object, read from each database's INFORMATION_SCHEMA.TABLES, and, for
 * each view, the base tables it depends on, resolved recursively through GET_OBJECT_REFERENCES. It
 * then reads LAST_ALTERED for every base table in one query. Each table gets its own value and
 * each view gets the latest value among its base tables, and the database's current time is the
 * fallback when data is missing. Each phase runs inside its own OpenTelemetry span.
 */
package com.ixdaro.database.snowflake.private_.query.timetravel;

import com.ixdaro.database.api.DatabaseLoggerConstants;
import com.ixdaro.database.internal.ObservabilityUtil;
import com.ixdaro.database.snowflake.internal.config.SnowflakeConfiguration;
import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.database.sql.internal.jdbc.query.JdbcQueryUtil;
import com.ixdaro.database.sql.internal.jdbc.query.ResultSetHolder;
import com.ixdaro.database.sql.internal.query.ExecutableQueryWithPositionalParameters;
import com.ixdaro.database.sql.internal.query.model.SqlFragment;
import com.ixdaro.database.sql.internal.query.timetravel.ITimeTravelService;
import com.ixdaro.database.sql.internal.query.timetravel.TimeTravelExternalTimestampInformation;
import com.ixdaro.database.sql.internal.schema.NamedExternalTable;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.time.ICurrentTimeSupplier;
import com.ixdaro.tech.core.internal.time.INanoTimeSupplier;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.context.Scope;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * {@link ITimeTravelService.ITimeTravelTimestampFetcher TimeTravelTimestampFetcher}
 * for Snowflake
 *
 */
public class SnowflakeTimeTravelFetcher
		implements
			ITimeTravelService.ITimeTravelTimestampFetcher {

	private final SnowflakeConfiguration config;

	/**
	 * Timeout applied to every catalog query issued here: the type lookup, each view reference
	 * lookup and the timestamp query.
	 */
	private final Duration timeTravelDiscoveryQueryTimeout;

	/**
	 * Its nanoTime stamps each returned result; it is never used for the table timestamps
	 * themselves.
	 */
	private final INanoTimeSupplier systemClock;

	/**
	 * Gives the fallback "now" used when a table has no LAST_ALTERED row or a view cannot be
	 * resolved, and is called once per such fallback.
	 */
	private final ICurrentTimeSupplier timeSupplier;

	/**
	 * Cache for the type of each table
	 */
	final Map<NamedExternalTable, TableType> tableTypeCache;


	/**
	 * Cache for the {@link NamedExternalTable tables} contained in each view. The key set is the set
	 * of views, and the value is the set of tables contained in the view.
	 */
	final Map<NamedExternalTable, Set<NamedExternalTable>> viewCache;

	/**
	 * Column names of INFORMATION_SCHEMA.TABLES, read back by name from result sets; TIMESTAMP is
	 * the alias given to the computed millisecond value.
	 */
	private static final String TABLE_COLUMN = "TABLE_NAME";
	private static final String CATALOG_COLUMN = "TABLE_CATALOG";
	private static final String SCHEMA_COLUMN = "TABLE_SCHEMA";
	private static final String TYPE_COLUMN = "TABLE_TYPE";
	private static final String TIMESTAMP_COLUMN = "TIMESTAMP";

	/**
	 * Result columns of GET_OBJECT_REFERENCES, used to rebuild each referenced object's name and
	 * kind.
	 */
	private static final String REFERENCED_DATABASE_NAME = "REFERENCED_DATABASE_NAME";
	private static final String REFERENCED_SCHEMA_NAME = "REFERENCED_SCHEMA_NAME";
	private static final String REFERENCED_OBJECT_NAME = "REFERENCED_OBJECT_NAME";
	private static final String REFERENCED_OBJECT_TYPE = "REFERENCED_OBJECT_TYPE";

	/**
	 * Appends one SELECT over a single database's INFORMATION_SCHEMA.TABLES, restricted to the
	 * given tables, onto sf.
	 */
	@FunctionalInterface
	private interface QueryOnCatalog {
		void query(List<NamedExternalTable> tables, String database, SqlFragment sf);
	}

	/**
	 * The database name is double-quoted as an identifier with embedded quotes doubled, and the
	 * filter is an OR of (schema, table) pairs. For s1.t1 and s2.t2 in database D it reads
	 * TABLE_CATALOG = literal D AND ((TABLE_SCHEMA = s1 AND TABLE_NAME = t1) OR (TABLE_SCHEMA = s2
	 * AND TABLE_NAME = t2)).
	 */
	@AllArgsConstructor
	private static class SelectFieldsOnInformationSchema implements QueryOnCatalog {

		private final String selectedFields;

		@Override
		public void query(final List<NamedExternalTable> tables, final String database, final SqlFragment sf) {
			sf.append("SELECT ").append(selectedFields).append(" FROM \"").append(database.replace("\"", "\"\""))
					.append("\".INFORMATION_SCHEMA.TABLES WHERE ").append(CATALOG_COLUMN + "=").appendLiteral(database)
					.append(" AND (");
			IntStream.range(0, tables.size()).forEach(tableIdx -> {
				if (tableIdx > 0) {
					sf.append(" OR ");
				}
				final NamedExternalTable table = tables.get(tableIdx);
				sf.append("(" + SCHEMA_COLUMN + "=")
						.appendLiteral(table.getSchemaName())
						.append(" AND " + TABLE_COLUMN + "=")
						.appendLiteral(table.getTableName())
						.append(")");
			});
			sf.append(")");
		}
	}

	/**
	 * Pairs a referenced object with the kind GET_OBJECT_REFERENCES reported, so views can be
	 * expanded recursively and tables kept as they are.
	 */
	private record NamedExternalTableWithType(NamedExternalTable namedExternalTable, TableType type) {
	}

	/**
	 * Every object is treated either as a base table with its own timestamp or as a view whose
	 * timestamp comes from its base tables.
	 */
	enum TableType {
		TABLE, VIEW;

		/**
		 * VIEW and MATERIALIZED VIEW become VIEW, and the four listed table kinds become TABLE.
		 * Any other value throws, which aborts the whole type lookup.
		 */
		private static TableType fromInformationSchemaTables(final String type) {
			if (VIEW_TYPES.contains(type)) {
				return VIEW;
			}
			if (TABLE_TYPES.contains(type)) {
				return TABLE;
			}
			throw new IxdaRoRuntimeException("Unknown type retrieved from INFORMATION_SCHEMA.TABLES: " + type);
		}

		/**
		 * Accepts only the exact strings VIEW or TABLE. Anything else throws, and
		 * fetchViewUnderlyingObjects turns that into an unprocessable view.
		 */
		private static TableType fromGetObjectReferences(final String type) {
			if (VIEW.name().equals(type)) {
				return VIEW;
			}
			if (TABLE.name().equals(type)) {
				return TABLE;
			}
			throw new IxdaRoRuntimeException("Unknown type retrieved from GET_OBJECT_REFERENCES: " + type);
		}

	}

	private static final Set<String> VIEW_TYPES = Set.of("VIEW", "MATERIALIZED VIEW");
	private static final Set<String> TABLE_TYPES = Set.of("BASE TABLE", "EXTERNAL TABLE", "TEMPORARY TABLE", "EVENT TABLE");

	/**
	 * Constant to indicate that a view table could not be processed
	 */
	static final Set<NamedExternalTable> UNPROCESSABLE_VIEW = HashSet.newHashSet(0);

	/**
	 * Both caches start empty and are concurrent maps, because fetchTableInformation fills them
	 * under its lock while doFetchTimeTravelInformation and its helpers read them without it.
	 */
	public SnowflakeTimeTravelFetcher(
			final SnowflakeConfiguration config,
			final Duration timeTravelDiscoveryQueryTimeout,
			final INanoTimeSupplier systemClock,
			final ICurrentTimeSupplier timeSupplier) {
		this.config = config;
		this.timeTravelDiscoveryQueryTimeout = timeTravelDiscoveryQueryTimeout;
		this.systemClock = systemClock;
		this.timeSupplier = timeSupplier;
		this.tableTypeCache = new ConcurrentHashMap<>();
		this.viewCache = new ConcurrentHashMap<>();
	}

	@Override
	public TimeTravelExternalTimestampInformation fetchTimeTravelInformation(final Collection<NamedExternalTable> externalTables) {
		// An empty request returns at once, with no span and no database query; the result still
		// carries the current nano time.
		if (externalTables.isEmpty()) {
			return new TimeTravelExternalTimestampInformation(Map.of(), systemClock.nanoTime());
		}
		final Span span = ObservabilityUtil.buildSpanNotStarted(
				Span.current(), "Retrieve all information for time-travel")
				.setAttribute(ObservabilityUtil.TAG_DATABASE, "JDBC")
				.startSpan();
		// The span is made current so the child spans opened below nest under it. On a runtime
		// exception it is marked ERROR and the exception is rethrown, and it is ended in every
		// case.
		try (final Scope scope = span.makeCurrent()) {
			fetchTableInformation(externalTables);
			return retrieveTimeStampInformation(externalTables);
		} catch (RuntimeException e) {
			span.recordException(e).setStatus(StatusCode.ERROR);
			throw e;
		} finally {
			span.end();
		}
	}

	/**
	 * Retrieves the timestamp information for the given tables on the database.
	 *
	 * @param externalTables the external tables
	 * @return the timestamp information
	 */
	private TimeTravelExternalTimestampInformation retrieveTimeStampInformation(
			final Collection<NamedExternalTable> externalTables) {
		fetchTableInformation(externalTables);
		final Span span = ObservabilityUtil.buildSpanNotStarted(
				Span.current(), "Fetch time of last remote update")
				.setAttribute(ObservabilityUtil.TAG_DATABASE, "JDBC")
				.startSpan();
		try (final Scope scope = span.makeCurrent()) {
			// Runs after the caches are filled, because the per-table query and the view
			// timestamps both read the cached types and view contents.
			return doFetchTimeTravelInformation(externalTables);
		} catch (RuntimeException e) {
			span.recordException(e).setStatus(StatusCode.ERROR);
			throw e;
		} finally {
			span.end();
		}
	}

	/**
	 * Fetches the table information for the given tables on the database.
	 *
	 * @param externalTables the external tables
	 */
	private synchronized void fetchTableInformation(final Collection<NamedExternalTable> externalTables) {
		// Only fetch table type if there is missing information.
		final Set<NamedExternalTable> missingInformationTables = externalTables.stream()
				.filter(table -> !tableTypeCache.containsKey(table))
				.collect(Collectors.toSet());
		// When every requested object already has a cached type, no query is sent. Objects that
		// INFORMATION_SCHEMA did not return never get a type, so they are looked up again on every
		// call.
		if (missingInformationTables.isEmpty()) {
			return;
		}
		fetchTableType(missingInformationTables);
		// Now that we know which tables are views, fetch their underlying tables.
		final Set<NamedExternalTable> viewsToProcess = tableTypeCache.entrySet()
				.stream()
				.filter(tableTypeEntry -> tableTypeEntry.getValue() == TableType.VIEW)
				.filter(tableTypeEntry -> !viewCache.containsKey(tableTypeEntry.getKey()))
				.map(Map.Entry::getKey)
				.collect(Collectors.toSet());
		// Views are taken from the whole type cache, not just this request, so any cached view
		// still lacking contents is resolved here. An unresolvable view is stored as
		// UNPROCESSABLE_VIEW and is not retried while the cache lives.
		for (var view : viewsToProcess) {
			final Set<NamedExternalTable> underlyingTables = fetchViewUnderlyingTables(view);
			viewCache.put(view, underlyingTables);
		}
	}

	/**
	 * Fetches and stores the type of the given tables.
	 *
	 * @param externalTables the external tables
	 */
	private void fetchTableType(final Set<NamedExternalTable> externalTables) {
		final Span span = ObservabilityUtil.buildSpanNotStarted(
				Span.current(), "Retrieve table type for time-travel")
				.setAttribute(ObservabilityUtil.TAG_DATABASE, "JDBC")
				.startSpan();
		try (final Scope scope = span.makeCurrent()) {
			doFetchTableType(externalTables);
		} catch (RuntimeException e) {
			span.recordException(e).setStatus(StatusCode.ERROR);
			throw e;
		} finally {
			span.end();
		}
	}

	/**
	 * Fetches and stores the type of the given tables.
	 *
	 * @param externalTables the external tables
	 */
	private void doFetchTableType(final Set<NamedExternalTable> externalTables) {
		try {
			// One query covers all missing objects, with one SELECT per database.
			final SqlFragment sqlFragment = buildTableTypeQuery(externalTables);
			final ExecutableQueryWithPositionalParameters query =
					ExecutableQueryWithPositionalParameters.from(
							config.getSqlFlavor().sqlDialect(),
							sqlFragment,
							Map.of(),
							timeTravelDiscoveryQueryTimeout);
			Span.current()
					.setAttribute(ObservabilityUtil.TAG_SQL_QUERY_TEXT, query.getSql())
					.setAttribute(ObservabilityUtil.TAG_SQL_QUERY_PARAMETERS, query.getParameters().toString());
			try (final ResultSetHolder resultSetHolder = JdbcQueryUtil.runQuery(
					JdbcQueryUtil.buildQueryWorkerFactory(config),
					config.getConnectionHolder(),
					query)) {
				final ResultSet result = resultSetHolder.getResultSet();
				// Each row is mapped back to the requested object by exact catalog, schema and
				// table name; a row that matches none of them throws.
				while (result.next()) {
					final String catalog = result.getString(CATALOG_COLUMN);
					final String schema = result.getString(SCHEMA_COLUMN);
					final String table = result.getString(TABLE_COLUMN);
					final NamedExternalTable externalTable = findNamedExternalTable(externalTables, catalog, schema, table);

					final String type = result.getString(TYPE_COLUMN);
					tableTypeCache.put(externalTable, TableType.fromInformationSchemaTables(type));
				}
			}
		} catch (SQLException e) {
			throw new IxdaRoRuntimeException("Something went wrong when retrieving the table types", e);
		}
	}

	/**
	 * Fetches the tables contained in the given view.
	 *
	 * @param view the view to retrieve the tables of
	 */
	private Set<NamedExternalTable> fetchViewUnderlyingTables(final NamedExternalTable view) {
		// A view already in the cache returns its stored set, which may be UNPROCESSABLE_VIEW.
		// This method never stores anything itself, so nested views found only through recursion
		// are queried again each time.
		if (viewCache.containsKey(view)) {
			return viewCache.get(view);
		}
		final Set<NamedExternalTable> underlyingTables = new HashSet<>();
		final Set<NamedExternalTableWithType> underlyingObjects = fetchViewUnderlyingObjects(view);
		// A failed reference lookup comes back as null. The shared UNPROCESSABLE_VIEW instance is
		// returned so callers can detect it by identity, since it is just as empty as the set of a
		// view with no base tables.
		if (underlyingObjects == null) {
			return UNPROCESSABLE_VIEW;
		}
		for (NamedExternalTableWithType namedExternalTableWithType : underlyingObjects) {
			// Nested views are flattened recursively, so the result holds only base tables, and
			// one unprocessable nested view makes the whole view unprocessable. Example: V1
			// references table T1 and view V2, and V2 references T2, so V1 gives {T1, T2}.
			if (namedExternalTableWithType.type() == TableType.VIEW) {
				Set<NamedExternalTable> nestedTables = fetchViewUnderlyingTables(namedExternalTableWithType.namedExternalTable());
				if (nestedTables == UNPROCESSABLE_VIEW) {
					return UNPROCESSABLE_VIEW;
				}
				underlyingTables.addAll(nestedTables);
			} else {
				underlyingTables.add(namedExternalTableWithType.namedExternalTable());
			}
		}
		return underlyingTables;
	}

	/**
	 * Fetches the objects referenced by the given view.
	 *
	 * @param view the view to retrieve the underlying objects of
	 */
	private @Nullable Set<NamedExternalTableWithType> fetchViewUnderlyingObjects(final NamedExternalTable view) {
		final Span span = ObservabilityUtil.buildSpanNotStarted(
				Span.current(), "Retrieve view object references for time-travel")
				.setAttribute(ObservabilityUtil.TAG_DATABASE, "JDBC")
				.startSpan();
		try (final Scope scope = span.makeCurrent()) {
			return doFetchViewUnderlyingObjects(view);
		} catch (RuntimeException e) {
			span.recordException(e).setStatus(StatusCode.ERROR);
			DatabaseLoggerConstants.TIME_TRAVEL_LOGGER
					.log(java.util.logging.Level.WARNING, e, () -> "Could not retrieve underlying objects for view " + view.getFqName() + ": " + e.getMessage());
			return null;
		} finally {
			span.end();
		}
	}

	/**
	 * Fetches the objects referenced by the given view.
	 *
	 * @param view the view to retrieve the underlying objects of
	 */
	private Set<NamedExternalTableWithType> doFetchViewUnderlyingObjects(final NamedExternalTable view) {
		final Set<NamedExternalTableWithType> underlyingObjects = new HashSet<>();
		try {
			// Names are passed as quoted identifiers inside string literals, so their exact case
			// is kept.
			final String sqlQuery = "select * from table(get_object_references("
											+ "database_name=>" + toQuotedIdentifierLiteral(view.getCatalogName()) + ", "
											+ "schema_name=>" + toQuotedIdentifierLiteral(view.getSchemaName()) + ", "
											+ "object_name=>" + toQuotedIdentifierLiteral(view.getTableName()) + "))";
			final ExecutableQueryWithPositionalParameters query =
					ExecutableQueryWithPositionalParameters.from(
							config.getSqlFlavor().sqlDialect(),
							new SqlFragment(sqlQuery),
							Map.of(),
							timeTravelDiscoveryQueryTimeout);
			Span.current()
					.setAttribute(ObservabilityUtil.TAG_SQL_QUERY_TEXT, query.getSql())
					.setAttribute(ObservabilityUtil.TAG_SQL_QUERY_PARAMETERS, query.getParameters().toString());
			try (final ResultSetHolder resultSetHolder = JdbcQueryUtil.runQuery(
					JdbcQueryUtil.buildQueryWorkerFactory(config),
					config.getConnectionHolder(),
					query)) {
				final ResultSet result = resultSetHolder.getResultSet();
				while (result.next()) {
					final String catalog = result.getString(REFERENCED_DATABASE_NAME);
					final String schema = result.getString(REFERENCED_SCHEMA_NAME);
					final String table = result.getString(REFERENCED_OBJECT_NAME);
					final String type = result.getString(REFERENCED_OBJECT_TYPE);

					// Each row becomes a NamedExternalTable built with the configured dialect and
					// tagged with its reported kind. An unknown kind throws here and ends up as a
					// null result in fetchViewUnderlyingObjects.
					final SqlTableId sqlTableId = new SqlTableId(catalog, schema, table);
					final NamedExternalTable namedExternalTable = NamedExternalTable.of(sqlTableId, config.getSqlFlavor().sqlDialect());
					underlyingObjects.add(new NamedExternalTableWithType(namedExternalTable, TableType.fromGetObjectReferences(type)));
				}
			}
			return underlyingObjects;
		} catch (SQLException e) {
			throw new IxdaRoRuntimeException("Something went wrong when retrieving the view references", e);
		}
	}

	/**
	 * Wraps the given name as a quoted identifier inside a SQL string literal, escaping embedded quotes.
	 */
	private static String toQuotedIdentifierLiteral(final String name) {
		// Doubles embedded double quotes for the identifier, then single quotes for the literal,
		// and wraps the name in double quotes inside single quotes. Example: O'Hare becomes
		// '"O''Hare"', and a null name becomes the text null.
		return "'\"" + String.valueOf(name).replace("\"", "\"\"").replace("'", "''") + "\"'";
	}

	private TimeTravelExternalTimestampInformation doFetchTimeTravelInformation(
			final Collection<NamedExternalTable> externalTables) {
		// Each view is expanded to its cached base tables and each table is kept as it is; objects
		// without a cached type are treated as tables. An unprocessable view adds nothing, because
		// its set is empty.
		final Set<NamedExternalTable> allTablesToCheck = externalTables.stream()
				.map(t -> {
					if (tableTypeCache.get(t) == TableType.VIEW) {
						return viewCache.get(t);
					} else {
						return Set.of(t);
					}
				})
				.flatMap(Collection::stream)
				.collect(Collectors.toSet());
		final Map<NamedExternalTable, Instant> timestampPerTable = retrieveTableTimestamps(allTablesToCheck);
		final Map<NamedExternalTable, Instant> requestedTimestamps = addViewTimestamps(externalTables, timestampPerTable);
		// The nano time is read after all queries have run, so it marks when this snapshot was
		// completed.
		return new TimeTravelExternalTimestampInformation(Map.copyOf(requestedTimestamps), systemClock.nanoTime());
	}

	/**
	 * Retrieves the timestamps of all given tables. Views must include all underlying tables.
	 *
	 * @param allTablesToCheck tables and table contained in given views
	 * @return a map containing the timestamp of each tables
	 */
	private Map<NamedExternalTable, Instant> retrieveTableTimestamps(final Set<NamedExternalTable> allTablesToCheck) {
		// No query is sent for an empty set. This happens when every requested object is a view
		// that is unprocessable or has no base tables.
		if (allTablesToCheck.isEmpty()) {
			return Map.of();
		}
		// LAST_ALTERED is converted in SQL to epoch milliseconds and read back below as a long.
		final SqlFragment sqlFragment = buildTimeTravelQuery(allTablesToCheck);
		final ExecutableQueryWithPositionalParameters query =
				ExecutableQueryWithPositionalParameters.from(
						config.getSqlFlavor().sqlDialect(),
						sqlFragment,
						Map.of(),
						timeTravelDiscoveryQueryTimeout);
		Span.current()
				.setAttribute(ObservabilityUtil.TAG_SQL_QUERY_TEXT, query.getSql())
				.setAttribute(ObservabilityUtil.TAG_SQL_QUERY_PARAMETERS, query.getParameters().toString());
		final Map<NamedExternalTable, Instant> timestampPerTable = new HashMap<>();
		try {
			try (final ResultSetHolder resultSetHolder = JdbcQueryUtil.runQuery(
					JdbcQueryUtil.buildQueryWorkerFactory(config),
					config.getConnectionHolder(),
					query)) {
				final ResultSet result = resultSetHolder.getResultSet();
				while (result.next()) {
					final String catalog = result.getString(CATALOG_COLUMN);
					final String schema = result.getString(SCHEMA_COLUMN);
					final String table = result.getString(TABLE_COLUMN);
					// Rows are matched against the expanded set, so base tables reached only
					// through views are accepted too.
					final NamedExternalTable externalTable = findNamedExternalTable(allTablesToCheck, catalog, schema, table);

					final Instant timestamp = Instant.ofEpochMilli(result.getLong(TIMESTAMP_COLUMN));
					timestampPerTable.put(externalTable, timestamp);
				}
			}
			return timestampPerTable;
		} catch (SQLException e) {
			throw new IxdaRoRuntimeException("Something went wrong when retrieving the last timestamp", e);
		}
	}

	private Map<NamedExternalTable, Instant> addViewTimestamps(
			final Collection<NamedExternalTable> externalTables,
			final Map<NamedExternalTable, Instant> tableTimestamps) {
		final Map<NamedExternalTable, Instant> allTimestamps = new HashMap<>();
		for (NamedExternalTable externalTable : externalTables) {
			// Objects with no cached type take the table branch.
			if (tableTypeCache.get(externalTable) == TableType.VIEW) {
				final Instant viewTimestamp = computeViewTimeStamp(externalTable, tableTimestamps);
				allTimestamps.put(externalTable, viewTimestamp);
			} else {
				// A table without a timestamp row is considered as updated right now
				final Instant tableTimestamp = tableTimestamps.get(externalTable);
				// Each missing timestamp calls currentTimeMillis separately, so two such tables
				// may get slightly different instants.
				allTimestamps.put(externalTable, tableTimestamp != null ? tableTimestamp : Instant.ofEpochMilli(timeSupplier.currentTimeMillis()));
			}
		}
		return allTimestamps;
	}

	/**
	 * A view's timestamp is the latest LAST_ALTERED among its base tables. Example: T1 at 10:00
	 * and T2 at 10:05 give 10:05.
	 */
	private Instant computeViewTimeStamp(final NamedExternalTable externalTable, final Map<NamedExternalTable, Instant> tableTimestamps) {
		final Set<NamedExternalTable> underlyingTables = viewCache.get(externalTable);
		// Checked by identity before the emptiness test, because the marker set is empty too.
		if (underlyingTables == UNPROCESSABLE_VIEW) {
			// if the view could not be processed, it is considered as updated right now
			return Instant.ofEpochMilli(timeSupplier.currentTimeMillis());
		}
		// A view that resolved to no base tables gets EPOCH, meaning it is treated as never
		// changed.
		if (underlyingTables.isEmpty()) {
			return Instant.EPOCH;
		}
		Instant latestTimestamp = Instant.EPOCH;
		for (NamedExternalTable underlyingTable : underlyingTables) {
			final Instant underlyingTimestamp = tableTimestamps.get(underlyingTable);
			if (underlyingTimestamp == null) {
				// a table without a timestamp row makes the view considered as updated right now
				return Instant.ofEpochMilli(timeSupplier.currentTimeMillis());
			}
			if (underlyingTimestamp.isAfter(latestTimestamp)) {
				latestTimestamp = underlyingTimestamp;
			}
		}
		return latestTimestamp;
	}

	/**
	 * Linear search that compares all three name parts by exact string equality; the first match
	 * wins, and no match throws with schema.table in the message.
	 */
	static NamedExternalTable findNamedExternalTable(final Collection<NamedExternalTable> externalTables, final String catalog, final String schema, final String table) {
		return externalTables.stream()
				.filter(t -> t.getCatalogName().equals(catalog)
						&& t.getSchemaName().equals(schema)
						&& t.getTableName().equals(table))
				.findFirst()
				.orElseThrow(() ->
						new IxdaRoRuntimeException("The table " + schema + "." + table + " is not part of the external tables"));
	}

	/**
	 * INFORMATION_SCHEMA is per database, so tables are grouped by catalog and one SELECT is
	 * emitted per database, joined with UNION ALL, in HashMap order; a single database gives no
	 * UNION. Example: A.s1.t1, A.s2.t2 and B.s3.t3 give a SELECT on A with two OR'd pairs, then
	 * UNION ALL, then a SELECT on B with one pair.
	 */
	static SqlFragment buildQueryOnInformationSchema(final Collection<NamedExternalTable> externalTables, QueryOnCatalog query) {
		final SqlFragment sqlFragment = new SqlFragment();
		final Map<String, List<NamedExternalTable>> tablesByCatalog = externalTables
				.stream()
				.collect(Collectors.groupingBy(NamedExternalTable::getCatalogName));
		if (tablesByCatalog.size() == 1) {
			var singleEntry = tablesByCatalog.entrySet().iterator().next();
			query.query(
					singleEntry.getValue(),
					singleEntry.getKey(),
					sqlFragment);
		} else {
			boolean first = true;
			for (var entry : tablesByCatalog.entrySet()) {
				if (!first) {
					sqlFragment.append(" UNION ALL ");
				}
				query.query(
						entry.getValue(),
						entry.getKey(),
						sqlFragment);
				first = false;
			}
		}
		return sqlFragment;
	}

	/**
	 * Projects TABLE_TYPE plus the three name columns that doFetchTableType reads by name.
	 */
	static SqlFragment buildTableTypeQuery(final Collection<NamedExternalTable> externalTables) {
		return buildQueryOnInformationSchema(externalTables, new SelectFieldsOnInformationSchema(TYPE_COLUMN + ", " + SCHEMA_COLUMN + ", " + TABLE_COLUMN + ", " + CATALOG_COLUMN));
	}

	/**
	 * Uses the same filter, but projects LAST_ALTERED as epoch milliseconds under the alias
	 * TIMESTAMP.
	 */
	static SqlFragment buildTimeTravelQuery(final Collection<NamedExternalTable> externalTables) {
		return buildQueryOnInformationSchema(externalTables, new SelectFieldsOnInformationSchema("DATE_PART(epoch_millisecond, LAST_ALTERED) AS " + TIMESTAMP_COLUMN + ", " + SCHEMA_COLUMN + ", " + TABLE_COLUMN + ", " + CATALOG_COLUMN));
	}
}
