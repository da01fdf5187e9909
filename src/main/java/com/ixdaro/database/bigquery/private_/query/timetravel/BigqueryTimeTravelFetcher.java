/*
 * Finds the last modification time of each given external Bigquery table by querying each
 * dataset's __TABLES__ metadata view, and returns those times plus one millisecond, keyed by
 * table. fetchTimeTravelInformation wraps the work in a tracing span. doFetchTimeTravelInformation
 * builds one SELECT per dataset, joined by UNION ALL, runs it through executeWithRetries and maps
 * each row back to a requested table by dataset and table name. The static executeWithRetries lets
 * other callers reuse the same retry logic under one total time budget.
 */
package com.ixdaro.database.bigquery.private_.query.timetravel;

import com.ixdaro.database.bigquery.internal.BigqueryConfiguration;
import com.ixdaro.database.bigquery.private_.query.BigqueryQueryUtil;
import com.ixdaro.database.internal.ObservabilityUtil;
import com.ixdaro.database.sql.internal.query.ExecutableQueryWithNamedParameters;
import com.ixdaro.database.sql.internal.query.model.SqlFragment;
import com.ixdaro.database.sql.internal.query.timetravel.ITimeTravelService;
import com.ixdaro.database.sql.internal.query.timetravel.TimeTravelExternalTimestampInformation;
import com.ixdaro.database.sql.internal.query.timetravel.TimeTravelServiceUtils;
import com.ixdaro.database.sql.internal.schema.NamedExternalTable;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.google.api.gax.retrying.BasicResultRetryAlgorithm;
import com.google.api.gax.retrying.RetrySettings;
import com.google.cloud.RetryOption;
import com.google.cloud.bigquery.BigQueryRetryConfig;
import com.google.cloud.bigquery.BigQueryRetryHelper;
import com.google.cloud.bigquery.FieldValueList;
import com.google.cloud.bigquery.JobInfo;
import com.google.cloud.bigquery.TableResult;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.StatusCode;

import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class BigqueryTimeTravelFetcher implements ITimeTravelService.ITimeTravelTimestampFetcher {

	/** The Bigquery configuration. */
	private final BigqueryConfiguration config;

	/**
	 * The total timeout duration we give to the query fetching the last update of the tables, retries included.
	 */
	private final Duration timeTravelDiscoveryQueryTimeout;

	private static final String TABLE_COLUMN = "table_id";
	private static final String DATASET_COLUMN = "DATASET";
	private static final String TIMESTAMP_COLUMN = "TIMESTAMP";

	/**
	 * Caps the number of attempts and also divides the total timeout into a per-attempt timeout.
	 */
	private static final int TIME_TRAVEL_DISCOVERY_RETRY = 5;

	/** Constructor. */
	public BigqueryTimeTravelFetcher(
			BigqueryConfiguration config,
			Duration timeTravelDiscoveryQueryTimeout
	) {
		this.config = config;
		this.timeTravelDiscoveryQueryTimeout = timeTravelDiscoveryQueryTimeout;
	}

	@Override
	public TimeTravelExternalTimestampInformation fetchTimeTravelInformation(
			Collection<NamedExternalTable> externalTables
	) {
		// Empty input returns an empty mapping without starting a span or sending a query.
		if (externalTables.isEmpty()) {
			return new TimeTravelExternalTimestampInformation(Map.of());
		}

		Span span = ObservabilityUtil.buildSpanNotStarted(Span.current(), "Fetch time of last remote update")
				.setAttribute("database", "bigquery")
				.startSpan();
		try (
				var in = span.makeCurrent()
		) {
			return doFetchTimeTravelInformation(externalTables);
		} catch (RuntimeException e) {
			// Marks the span as failed before rethrowing, while the finally block ends the span on
			// every path.
			span.recordException(e).setStatus(StatusCode.ERROR);
			throw e;
		} finally {
			span.end();
		}
	}

	private TimeTravelExternalTimestampInformation doFetchTimeTravelInformation(
			Collection<NamedExternalTable> externalTables)
	{
		// Each attempt gets an equal share of the total timeout, and at least one second
		long totalTimeoutSeconds = this.timeTravelDiscoveryQueryTimeout.toSeconds();
		// Integer division: a 12 s budget gives 12 / 5 = 2 s per attempt, while a 3 s budget gives
		// 3 / 5 = 0, raised to 1 s.
		long singleQueryTimeout =
				totalTimeoutSeconds / TIME_TRAVEL_DISCOVERY_RETRY < 1 ? 1 : totalTimeoutSeconds / TIME_TRAVEL_DISCOVERY_RETRY;

		SqlFragment timeTravelQuery = buildTimeTravelQuery(externalTables);
		ExecutableQueryWithNamedParameters query = ExecutableQueryWithNamedParameters.from(
				this.config.getSqlFlavor().sqlDialect(),
				timeTravelQuery,
				Map.of(),
				Duration.ofSeconds(singleQueryTimeout)
		);
		Span.current()
				.setAttribute("sql-query", query.getSql())
				.setAttribute("sql-query-params", query.getParameters().toString());

		// These options override the defaults set in the instance method: the total time equals
		// the whole budget, there are at most five attempts, and the first retry waits 1 s.
		var result = executeWithRetries(
				query,
				RetryOption.totalTimeout(org.threeten.bp.Duration.ofSeconds(totalTimeoutSeconds)),
				RetryOption.maxAttempts(TIME_TRAVEL_DISCOVERY_RETRY),
				RetryOption.initialRetryDelay(org.threeten.bp.Duration.ofSeconds(1))
		);

		Map<NamedExternalTable, Instant> timestampPerTable = new HashMap<>();
		for (FieldValueList row : result.iterateAll()) {
			String schema = row.get(DATASET_COLUMN).getStringValue();
			String table = row.get(TABLE_COLUMN).getStringValue();
			// Linear search for each row. A row naming a table that was not requested throws,
			// while a requested table with no row simply gets no entry.
			NamedExternalTable externalTable = externalTables.stream()
					.filter(t -> t.getSchemaName().equals(schema) && t.getTableName().equals(table))
					.findFirst()
					.orElseThrow(() -> new IxdaRoRuntimeException("The table " + schema + "." + table + " is not "
							+ "part of the external tables"));

			// Add an extra millisecond to the last modification time
			Instant timestamp = Instant.ofEpochMilli(row.get(TIMESTAMP_COLUMN).getLongValue() + 1);
			// If two rows name the same table, the later row overwrites the earlier one.
			timestampPerTable.put(externalTable, timestamp);
		}

		// Map.copyOf returns an unmodifiable map.
		return new TimeTravelExternalTimestampInformation(Map.copyOf(timestampPerTable));
	}

	/** Builds the query for fetching the last update of external Bigquery tables. */
	static SqlFragment buildTimeTravelQuery(Collection<NamedExternalTable> externalTables) {
		SqlFragment sqlFragment = new SqlFragment();

		// A single catalog value is taken for all tables. A null catalog makes the FROM clause
		// name only the dataset, with no prefix.
		String catalog =
				TimeTravelServiceUtils.extractProperty(externalTables, NamedExternalTable::getCatalogName, "catalog");
		Map<String, List<NamedExternalTable>> tablesByDataset = externalTables.stream()
				.collect(Collectors.groupingBy(NamedExternalTable::getSchemaName));

		if (tablesByDataset.size() == 1) {
			Map.Entry<String, List<NamedExternalTable>> singleEntry = tablesByDataset.entrySet().iterator().next();
			buildTimeTravelQueryForDataset(singleEntry.getValue(), catalog, singleEntry.getKey(), sqlFragment);
		} else {
			boolean first = true;
			// groupingBy yields a HashMap, so the order of the per-dataset SELECTs is not fixed.
			// UNION ALL keeps all rows whatever that order is.
			for (Map.Entry<String, List<NamedExternalTable>> entry : tablesByDataset.entrySet()) {
				if (!first) {
					sqlFragment.append(" UNION ALL ");
				}
				buildTimeTravelQueryForDataset(entry.getValue(), catalog, entry.getKey(), sqlFragment);
				first = false;
			}
		}

		return sqlFragment;
	}

	private static void buildTimeTravelQueryForDataset(
			List<NamedExternalTable> externalTables,
			String catalog,
			String dataset,
			SqlFragment sqlFragment
	) {
		// The dataset is emitted as a constant column so that each row can be mapped back, e.g.
		// SELECT table_id, last_modified_time AS TIMESTAMP, 'ds' AS DATASET FROM
		// `cat.ds.__TABLES__` WHERE ...
		sqlFragment.append("SELECT ")
				.append(TABLE_COLUMN).append(", ")
				.append("last_modified_time AS ").append(TIMESTAMP_COLUMN).append(", ")
				.append("'").append(dataset).append("' AS ").append(DATASET_COLUMN)
				.append(" FROM `").append(catalog == null ? "" : catalog + ".").append(dataset)
				.append(".__TABLES__` WHERE ");

		// One table uses an equality test, while several use IN UNNEST over an array literal of
		// their names.
		if (externalTables.size() == 1) {
			sqlFragment.append(TABLE_COLUMN).append(" = ").appendLiteral(externalTables.get(0).getTableName());
		} else {
			List<String> tableNames = externalTables.stream().map(NamedExternalTable::getTableName).toList();
			sqlFragment.append(TABLE_COLUMN).append(" IN UNNEST(").appendLiteral(tableNames).append(")");
		}
	}

	/** Executes a query with retry, the given number of seconds being the whole budget. */
	static TableResult executeWithRetries(
			BigqueryConfiguration config,
			ExecutableQueryWithNamedParameters query,
			long totalTimeoutSeconds
	) {
		// Builds a fetcher only to reach the instance method, and overrides just the total
		// timeout, so the other retry defaults below apply.
		return new BigqueryTimeTravelFetcher(config, Duration.ofSeconds(totalTimeoutSeconds)).executeWithRetries(
				query, RetryOption.totalTimeout(org.threeten.bp.Duration.ofSeconds(totalTimeoutSeconds)));
	}

	/** Executes a query with retry and returns the result. */
	private TableResult executeWithRetries(
			ExecutableQueryWithNamedParameters query,
			RetryOption... waitOptions
	) {
		try {
			// Defaults are a 12-hour total, a 1 s first delay that doubles on each retry, and
			// delays capped at 1 minute. The given waitOptions replace any of these they set.
			RetrySettings retrySettings = RetryOption.mergeToSettings(
					RetrySettings.newBuilder()
							.setTotalTimeout(org.threeten.bp.Duration.ofHours(12))
							.setInitialRetryDelay(org.threeten.bp.Duration.ofSeconds(1))
							.setRetryDelayMultiplier(2.0)
							.setMaxRetryDelay(org.threeten.bp.Duration.ofMinutes(1))
							.build(),
					waitOptions
			);

			// Retries only when the failure message contains one of the listed texts. The result
			// itself is never a reason to retry.
			return BigQueryRetryHelper.runWithRetries(
					() -> {
						// Each attempt builds a fresh job description rather than reusing one.
						JobInfo jobInfo = BigqueryQueryUtil.createQueryJobInfo(this.config, query);
						return BigqueryQueryUtil.executeQueryJob(this.config.getBigquery(), jobInfo);
					},
					retrySettings,
					new BasicResultRetryAlgorithm<>(),
					this.config.getBigquery().getOptions().getClock(),
					BigQueryRetryConfig.newBuilder()
							.retryOnMessage(
									"Exceeded rate limits:",
									"Job execution was cancelled: Job timed out"
							)
							.build()
			);
		} catch (BigQueryRetryHelper.BigQueryRetryHelperException e) {
			// Reached when retries run out or a failure is not retriable. The cause is kept.
			throw new IxdaRoRuntimeException("Something went wrong when retrieving the last timestamp", e);
		}
	}
}
