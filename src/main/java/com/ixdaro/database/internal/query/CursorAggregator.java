/*
 * Turns each partition's cursor of rows into an aggregate result. The leading fields of the
 * cursor's record format are used as group-by coordinates, and measures are aggregated into a
 * point-indexed store. getQueryAcceptor returns an acceptor that takes each partition's cursor,
 * aggregates it, checks that it was fully consumed and forwards the result to an aggregate
 * acceptor; complete and failure signals pass straight through. Rows are read in blocks of 128
 * while a memory fence is held, with an interruption check between blocks and the store's point
 * count reported to a tracker.
 */
package com.ixdaro.database.internal.query;

import com.ixdaro.database.api.query.IPartitionedResultAcceptor;
import com.ixdaro.tech.aggregation.internal.element.IAggregatedElement;
import com.ixdaro.tech.aggregation.internal.store.impl.AggregateStore;
import com.ixdaro.tech.aggregation.internal.tracker.IRetrievalResultTracker;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.chunks.internal.types.FieldTypeUtil;
import com.ixdaro.tech.chunks.internal.vectors.impl.Vectors;
import com.ixdaro.tech.concurrency.api.interrupt.InterruptionUtil;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.internal.impl.IntegerArrayDictionaryWithHash;
import com.ixdaro.tech.records.api.ICursor;
import com.ixdaro.tech.records.api.IRecordFormat;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.IntStream;

/**
 * Base cursor aggregator. Knows how to aggregate a cursor into a {@link IAggregateQueryResult}.
 */
public class CursorAggregator {

	/** Aggregation granularity used during aggregation. */
	private static final int AGGREGATION_QUERY_CHUNK_SIZE = 128;

	/** Dictionaries of the group by fields. */
	protected final Map<String, IDictionary<Object>> groupByFieldDictionaries;

	/** Dictionaries of the field used in measure aggregation. */
	protected final Map<String, IDictionary<Object>> measureDictionaries;

	/** Measures chunks aggregated by this aggregator. */
	protected final Collection<? extends IAggregatedElement> measures;

	/** Chunk size used to aggregate columns.*/
	protected final int chunkSize;

	/** Coordinate indexes for JIT aggregator. */
	protected final int[] rangeCoordinates;

	/** Tracker supplier for the resulting {@link IAggregateQueryResult}. */
	protected final Supplier<? extends IRetrievalResultTracker> sizeTrackerSupplier;

	/**
	 * Map from measure field expression to alias, handed to each record block built during
	 * aggregation.
	 */
	private final Map<String, String> measureFieldExpressionToAliasMap;

	/**
	 * Constructor.
	 */
	public CursorAggregator(
			final Map<String, IDictionary<Object>> groupByFieldDictionaries,
			final Map<String, IDictionary<Object>> measureDictionaries,
			final Map<String, String> measureFieldExpressionToAliasMap,
			final Collection<? extends IAggregatedElement> aggregatedElements,
			final int chunkSize,
			final Supplier<? extends IRetrievalResultTracker> sizeTrackerSupplier) {
		this.groupByFieldDictionaries = groupByFieldDictionaries;
		this.measureDictionaries = measureDictionaries;
		this.measureFieldExpressionToAliasMap = measureFieldExpressionToAliasMap;
		this.measures = aggregatedElements;
		this.chunkSize = chunkSize;

		// Coordinates are 0..n-1, where n is the number of group-by dictionaries; for example, 3
		// group-by fields give [0, 1, 2], so the group-by fields must be the first n fields of
		// each cursor's record format.
		this.rangeCoordinates = IntStream.range(0, groupByFieldDictionaries.size()).toArray();

		this.sizeTrackerSupplier = sizeTrackerSupplier;
	}

	public IPartitionedResultAcceptor getQueryAcceptor(final IPartitionedAggregateResultAcceptor acceptor) {
		return new RecordAggregatorResultAcceptor(this, acceptor);
	}

	/**
	 * Aggregates a cursor of a query. Note that the source of the cursor should match
	 * this aggregator format.
	 *
	 * @param partitionResult The result to aggregate
	 * @return the query result
	 */
	private IAggregateQueryResult aggregateCursor(final ICursor partitionResult) {
		// The fence is released in finally, so it is freed even when aggregation throws or is
		// interrupted.
		final Object fence = ActiveCollector.acquireFastFence();
		try {
			return unfencedAggregatorCursor(partitionResult);
		} finally {
			ActiveCollector.releaseFastFence(fence);
		}
	}

	private IAggregateQueryResult unfencedAggregatorCursor(ICursor partitionResult) {
		// An empty cursor yields null, and both aggregate acceptors in this package drop null
		// results.
		if (!partitionResult.hasNext()) {
			return null;
		}

		final int[] rangeCoords = this.rangeCoordinates;
		final int numRangeCoords = rangeCoords.length;

		final IRetrievalResultTracker tracker = this.sizeTrackerSupplier.get();
		// Each call builds its own tracker, store and record block, so separate partitions share
		// no aggregation state.
		final PointAggregateStore resultStore = new PointAggregateStore(
				new IntegerArrayDictionaryWithHash(numRangeCoords),
				new AggregateStore(
						this.measures,
						this.chunkSize,
						true,
						Vectors.DEFAULT_BLOCK_SIZE),
				tracker);
		final int[] rows = new int[AGGREGATION_QUERY_CHUNK_SIZE];
		final PointIndexedRecordBlock records = new PointIndexedRecordBlock(
				partitionResult.getRecordFormat(),
				numRangeCoords,
				this.measureDictionaries,
				this.measureFieldExpressionToAliasMap,
				AGGREGATION_QUERY_CHUNK_SIZE);
		final JitPointAggregator pointAggregator = new JitPointAggregator(records, resultStore, rangeCoords);

		int numRecords;
		// transfer returns how many rows it moved into the block, at most 128, and the loop stops
		// once it returns zero or less.
		while ((numRecords = partitionResult.transfer(records, rows, AGGREGATION_QUERY_CHUNK_SIZE)) > 0) {
			InterruptionUtil.checkInterruption();
			pointAggregator.aggregateRows(0, numRecords);
			// After each block the tracker receives the running total of distinct points in the
			// store, not the count added by this block.
			tracker.contributeWithTotal(resultStore.getPoints().size());
		}

		return new AggregateQueryResult(
				resultStore,
				this.measures,
				this.groupByFieldDictionaries,
				recordFormatToCoordinatesFormat(partitionResult.getRecordFormat()));
	}

	private ICoordinatesFormat recordFormatToCoordinatesFormat(final IRecordFormat rf) {
		// Keeps the first n names and non-dictionarized types; for example, n = 2 with fields
		// [country, city, amount] gives coordinates [country, city].
		final List<String> fieldNames = rf.getFieldNames().subList(0, rangeCoordinates.length);
		final int[] dataTypes = Arrays.copyOf(rf.getNonDictionarizedTypes(), rangeCoordinates.length);
		return new CoordinatesFormat(
				fieldNames,
				IntStream.of(dataTypes).mapToObj(dataType -> FieldTypeUtil.from(dataType).build()).toList());
	}

	/**
	 * {@link IPartitionedResultAcceptor} which aggregates {@link ICursor}s to {@link IAggregateQueryResult}.
	 */
	public static class RecordAggregatorResultAcceptor implements IPartitionedResultAcceptor {

		protected final CursorAggregator aggregator;
		protected final IPartitionedAggregateResultAcceptor queryAcceptor;

		/**
		 * Constructor.
		 *
		 * @param aggregator The cursor aggregator
		 * @param queryAcceptor The result aggregates acceptor
		 */
		public RecordAggregatorResultAcceptor(
				final CursorAggregator aggregator,
				final IPartitionedAggregateResultAcceptor queryAcceptor) {
			this.aggregator = aggregator;
			this.queryAcceptor = queryAcceptor;
		}

		@Override
		public void onResult(final int partitionId, ICursor resultCursor) {
			IAggregateQueryResult result = this.aggregator.aggregateCursor(resultCursor);
			// After aggregation the cursor must be exhausted, so next() returning true means rows
			// were left unread and the partition fails instead of forwarding a partial result.
			if (resultCursor.next()) {
				throw new IllegalStateException(
						String.format("Result not entirely consumed for partition %d.", partitionId));
			}
			// A null result from an empty cursor is still forwarded; the receiving acceptor
			// decides whether to skip it.
			this.queryAcceptor.onResult(partitionId, result);
		}

		@Override
		public void complete() {
			this.queryAcceptor.complete();
		}

		@Override
		public void completeExceptionally(final Throwable ex) {
			this.queryAcceptor.completeExceptionally(ex);
		}
	}
}
