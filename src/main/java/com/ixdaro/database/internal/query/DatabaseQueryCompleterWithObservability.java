/*
 * Completion sync for a database query that reports metrics when the query finishes. The start
 * time is captured at construction, and either completion path sends it with a success flag, the
 * query type and the table name.
 */
package com.ixdaro.database.internal.query;

import com.ixdaro.database.internal.ObservabilityUtil;
import com.ixdaro.tech.concurrency.internal.impl.CompletionSync;

import java.util.concurrent.CountedCompleter;

/**
 * Completer for database queries that sends query metrics when complete.
 */
public class DatabaseQueryCompleterWithObservability extends CompletionSync {

	private final long startTime = System.nanoTime();

	private final String tableName;
	private final String queryType;

	public DatabaseQueryCompleterWithObservability(
			CountedCompleter<?> parent,
			String tableName,
			String queryType) {
		super(parent);
		this.tableName = tableName;
		this.queryType = queryType;
	}

	@Override
	protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
		super.onRegularCompletion(caller);
		// On success the metrics are sent after the parent completion handling; on failure they
		// are sent before delegating.
		ObservabilityUtil.sendQueryMetrics(this.startTime, true, this.queryType, this.tableName);
	}

	@Override
	public boolean onExceptionalCompletion(Throwable ex, CountedCompleter<?> caller) {
		ObservabilityUtil.sendQueryMetrics(this.startTime, false, this.queryType, this.tableName);
		return super.onExceptionalCompletion(ex, caller);
	}

}
