/*
 * Collects aggregate results from all partitions into one list and merges them into a single
 * result when complete() is called; partition ids are ignored. Reported failures are not thrown
 * when they arrive but collected, and getResult throws them together inside one runtime exception,
 * each as a suppressed exception. getResult returns null if called before complete() and no
 * failure was reported.
 */
package com.ixdaro.database.internal.query;

import com.ixdaro.tech.aggregation.internal.tracker.IRetrievalResultTracker;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

public class AggregateQueryResultMergerResultAcceptor implements IPartitionedAggregateResultAcceptor {

	private final Collection<Throwable> swallowedExceptions = Collections.synchronizedList(new ArrayList<>());
	private final List<IAggregateQueryResult> results = Collections.synchronizedList(new ArrayList<>());
	private IAggregateQueryResult mergedResult;

	private final Supplier<? extends IRetrievalResultTracker> trackerSupplier;
	private final Supplier<AggregateQueryResultMetadata> resultMetadata;

	/**
	 *
	 * @param trackerSupplier the supplier of trackers for {@link AggregateQueryResult}
	 * @param resultMetadata the supplier of the {@link AggregateQueryResultMetadata} for an {@link AggregateQueryResult}
	 */
	public AggregateQueryResultMergerResultAcceptor(
			final Supplier<? extends IRetrievalResultTracker> trackerSupplier,
			final Supplier<AggregateQueryResultMetadata> resultMetadata) {
		this.trackerSupplier = trackerSupplier;
		this.resultMetadata = resultMetadata;
	}

	@Override
	public void onResult(int partitionId, IAggregateQueryResult result) {
		if (result != null) {
			results.add(result);
		}
	}

	@Override
	public void complete() {
		// When mergeResults yields null, an empty result built from a fresh tracker and metadata
		// from the two suppliers is stored instead, so a completed acceptor never holds null.
		this.mergedResult = Objects.requireNonNullElseGet(
				IAggregateQueryResult.mergeResults(this.results),
				() -> AggregateQueryResult.emptyQueryResult(this.trackerSupplier.get(), this.resultMetadata.get())
		);
	}

	public IAggregateQueryResult getResult() {
		// Any reported failure takes precedence over the merged result, even when complete() also
		// ran.
		if (!this.swallowedExceptions.isEmpty()) {
			RuntimeException exception = new IxdaRoRuntimeException(
					"Failed to retrieve aggregates. Multiple Exceptions thrown during the execution of the query.");
			this.swallowedExceptions.forEach(exception::addSuppressed);
			throw exception;
		}
		return this.mergedResult;
	}

	@Override
	public void completeExceptionally(Throwable ex) {
		this.swallowedExceptions.add(ex);
	}
}
