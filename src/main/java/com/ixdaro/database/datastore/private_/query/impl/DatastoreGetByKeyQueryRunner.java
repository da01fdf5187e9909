package com.ixdaro.database.datastore.private_.query.impl;

import com.ixdaro.database.api.query.IGetByKeyQueryBuilder;
import com.ixdaro.database.datastore.private_.impl.DatastoreVersion;
import com.ixdaro.database.internal.ObservabilityUtil;
import com.ixdaro.tech.records.api.IRecordReader;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.context.Scope;

import java.util.function.Supplier;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

/**
 * Implementation of {@link IGetByKeyQueryBuilder.IGetByKeyQueryRunner} that executes an already compiled key query.
 *
 */
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public final class DatastoreGetByKeyQueryRunner implements IGetByKeyQueryBuilder.IGetByKeyQueryRunner {

	private final DatastoreVersion datastoreVersion;

	private final DatastoreRecompilableGetByKeyQuery query;

	private final Supplier<IRecordReader> recordSupplier;

	/**
	 * Create a query runner for query against the given datastore version for the given key.
	 *
	 * @param datastoreVersion A datastore version of a datastore
	 * @param query            A get by key query
	 * @param key            The key of the field to get
	 *
	 * @return the query runner
	 */
	public static DatastoreGetByKeyQueryRunner fromKey(DatastoreVersion datastoreVersion, DatastoreRecompilableGetByKeyQuery query, Object... key) {
		// The key is captured, and the compiled query is fetched only when run is called, not at
		// creation.
		return new DatastoreGetByKeyQueryRunner(
				datastoreVersion,
				query,
				() -> query.getCompiledQuery().runInVersion(datastoreVersion, key)
		);
	}

	/**
	 * Create a query runner for query against the given datastore version for the given key. The key being passed must be already dictionarized.
	 *
	 * @param datastoreVersion A datastore version of a datastore
	 * @param query            A get by key query
	 * @param key              The dictionarized key of the field to get
	 *
	 * @return the query runner
	 */
	public static DatastoreGetByKeyQueryRunner fromDictionarizedKey(
			DatastoreVersion datastoreVersion,
			DatastoreRecompilableGetByKeyQuery query,
			int[] key
	) {
		// No conversion is done here: the key must already hold dictionary codes in the order the
		// compiled query expects.
		return new DatastoreGetByKeyQueryRunner(
				datastoreVersion,
				query,
				() -> query.getCompiledQuery().runInVersionWithDictionarizedKey(datastoreVersion, key)
		);
	}

	/**
	 * Run the query against datastore given the compiled plan. The run operation is blocking.
	 *
	 * @return A record reader to iterate on query results.
	 */
	@Override public IRecordReader run() {
		// The span is a child of the current span and is tagged with the query and epoch id. This
		// lets a trace be matched to the datastore version that was read.
		final Span span = ObservabilityUtil
			.buildSpanNotStarted(Span.current(), "Database query", query.getUnderlyingQuery().getQueryTags())
			.setAttribute("database", "datastore")
			.setAttribute("query.type", "get-by-key")
			.setAttribute("query", query.getUnderlyingQuery().describe())
			.setAttribute("epoch-id", datastoreVersion.getEpochId())
			.startSpan();

		// Makes the span current during the lookup so nested spans attach to it. Reading the
		// returned reader afterwards happens outside it.
		try (Scope scope = span.makeCurrent()) {
			return recordSupplier.get();
		} catch (Exception ex) {
			// The failure is recorded on the span and rethrown unchanged. The span is ended in
			// finally on both paths.
			span.recordException(ex).setStatus(StatusCode.ERROR);
			throw ex;
		} finally {
			span.end();
		}
	}
}
