/*
 * Query completion callback that also closes an OpenTelemetry span. On normal completion the
 * superclass logic runs first and then the span is ended; on failure the exception is recorded,
 * the status set to error and the span ended before the superclass handles the failure.
 */
package com.ixdaro.database.datastore.private_.query.impl;

import com.ixdaro.database.internal.query.DatabaseQueryCompleterWithObservability;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.StatusCode;

import java.util.concurrent.CountedCompleter;

public final class DatastoreQueryCompleterWithObservability
		extends DatabaseQueryCompleterWithObservability {

	private final Span span;

	public DatastoreQueryCompleterWithObservability(
			final CountedCompleter<?> parent,
			final String tableName,
			final String queryType,
			final Span span) {
		super(parent, tableName, queryType);
		this.span = span;
	}

	@Override
	protected void onRegularCompletion(final CountedCompleter<?> caller) throws Throwable {
		super.onRegularCompletion(caller);
		this.span.end();
	}

	/**
	 * The return value comes from the superclass, so whether the failure propagates further is
	 * decided there.
	 */
	@Override
	public boolean onExceptionalCompletion(final Throwable ex, final CountedCompleter<?> caller) {
		this.span.recordException(ex).setStatus(StatusCode.ERROR).end();
		return super.onExceptionalCompletion(ex, caller);
	}

}
