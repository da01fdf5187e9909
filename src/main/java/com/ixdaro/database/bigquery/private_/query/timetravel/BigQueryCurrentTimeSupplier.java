package com.ixdaro.database.bigquery.private_.query.timetravel;

import com.ixdaro.database.bigquery.internal.BigqueryConfiguration;
import com.ixdaro.database.sql.internal.query.ExecutableQueryWithNamedParameters;
import com.ixdaro.database.sql.internal.query.model.SqlFragment;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.time.ICurrentTimeSupplier;
import com.google.cloud.bigquery.FieldValueList;
import com.google.cloud.bigquery.TableResult;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.Scope;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;

/**
 * Provider of time for Bigquery implemented by running a query. This query can be subject to
 * arbitrary delay depending on the Bigquery load but it is the only data source that matters for
 * the time travel since the timestamp will be used to ask a time travel to the database.
 */
@RequiredArgsConstructor
public class BigQueryCurrentTimeSupplier implements ICurrentTimeSupplier {

	/** Database configuration */
	private final BigqueryConfiguration config;

	/** Timeout for the SQL query */
	private final Duration timeout;

	@Override
	public long currentTimeMillis() {
		// The time comes from the database clock, not the local one, because time travel requests
		// are answered against database timestamps.
		final String sqlQuery = "SELECT CURRENT_TIMESTAMP()";
		final ExecutableQueryWithNamedParameters query = ExecutableQueryWithNamedParameters.from(
				config.getSqlFlavor().sqlDialect(),
				new SqlFragment(sqlQuery),
				Map.of(),
				timeout
		);

		// from this point, we do not want the retrieval to be in any way linked to the caller transaction so we use a new context
		// that cannot be linked to the parent
		final Context suppressedContext = Context.current().with(Span.getInvalid());
		try (final Scope scope = suppressedContext.makeCurrent()) {
			// The same timeout is both the single query timeout and the total retry budget.
			final TableResult result = BigqueryTimeTravelFetcher.executeWithRetries(config, query, timeout.toSeconds());
			return getTimestamp(result, sqlQuery);
		}
	}

	private static long getTimestamp(final TableResult result, final String sqlQuery) {
		// The value -1 marks "no timestamp read".
		long currentTime = -1;
		int numRows = 0;
		for (final FieldValueList row : result.iterateAll()) {
			numRows++;
			currentTime = row.getFirst().getTimestampValue();
		}
		// Exactly one row is required. Zero or several rows throw.
		if (numRows == 1 && currentTime != -1L) {
			// BigQuery timestamps are microseconds since the epoch. For example,
			// 1_700_000_000_123_456 µs becomes 1_700_000_000_123 ms, with the sub-millisecond part
			// truncated.
			return TimeUnit.MICROSECONDS.toMillis(currentTime);
		} else {
			throw new IxdaRoRuntimeException("Query "
					+ sqlQuery
					+ " returned "
					+ numRows
					+ " rows when only one was expected.");
		}
	}
}
