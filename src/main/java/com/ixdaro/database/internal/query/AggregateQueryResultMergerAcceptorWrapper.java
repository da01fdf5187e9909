/*
 * Buffers partial aggregate results per partition and, when complete() is called, merges each
 * partition's parts into one result before handing them to the wrapped acceptor. onResult may run
 * from several threads: ConcurrentHashMap.compute serializes updates for a given partition id, and
 * each partition's list is a synchronized list. complete() forwards one merged result per
 * non-empty partition, then completes the wrapped acceptor. A failure is forwarded at once, and
 * buffered results are not flushed.
 */
package com.ixdaro.database.internal.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class AggregateQueryResultMergerAcceptorWrapper implements IPartitionedAggregateResultAcceptor {

	private final ConcurrentMap<Integer, List<IAggregateQueryResult>> results = new ConcurrentHashMap<>();
	private final IPartitionedAggregateResultAcceptor underlyingAcceptor;

	public static AggregateQueryResultMergerAcceptorWrapper wrap(IPartitionedAggregateResultAcceptor acceptor) {
		return new AggregateQueryResultMergerAcceptorWrapper(acceptor);
	}

	private AggregateQueryResultMergerAcceptorWrapper(IPartitionedAggregateResultAcceptor acceptor) {
		this.underlyingAcceptor = acceptor;
	}

	@Override
	public void onResult(int partitionId, IAggregateQueryResult result) {
		// Null results are dropped, so a partition that only ever reported null gets no map entry
		// and nothing is forwarded for it.
		if (result != null) {
			results.compute(
					partitionId,
					(partition, previous) -> contributeToPartitionResult(result, previous));
		}
	}

	@Override
	public boolean acceptBatchResults() {
		return true;
	}

	@Override
	public void complete() {
		// Every merged result is delivered before the wrapped acceptor's complete() is called.
		getMergedResults().forEach(underlyingAcceptor::onResult);
		underlyingAcceptor.complete();
	}

	@Override
	public void completeExceptionally(Throwable ex) {
		underlyingAcceptor.completeExceptionally(ex);
	}

	private Map<Integer, IAggregateQueryResult> getMergedResults() {
		final Map<Integer, IAggregateQueryResult> mergedResults = new HashMap<>();
		this.results.forEach((partitionId, parts) -> {
			if (parts != null && !parts.isEmpty()) {
				mergedResults.put(partitionId, merge(parts));
			}
		});
		return mergedResults;
	}

	private static List<IAggregateQueryResult> contributeToPartitionResult(
			final IAggregateQueryResult result,
			final List<IAggregateQueryResult> previousResults) {
		// The first contribution for a partition creates its list, and later contributions append
		// to the list already stored in the map.
		final List<IAggregateQueryResult> partResults = previousResults == null
				? Collections.synchronizedList(new ArrayList<>())
				: previousResults;
		partResults.add(result);
		return partResults;
	}

	private static IAggregateQueryResult merge(final List<IAggregateQueryResult> parts) {
		// A single part is forwarded as is; for example, parts [a, b, c] become a.merge([b, c]).
		if (parts.size() == 1) {
			return parts.get(0);
		} else {
			return parts.get(0).merge(parts.subList(1, parts.size()));
		}
	}
}
