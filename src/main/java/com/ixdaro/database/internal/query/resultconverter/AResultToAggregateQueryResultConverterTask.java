package com.ixdaro.database.internal.query.resultconverter;

import com.ixdaro.database.internal.query.AggregateQueryResult;
import com.ixdaro.database.internal.query.AggregateQueryResultStats;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;
import com.ixdaro.database.internal.query.PointAggregateStore;
import com.ixdaro.database.internal.query.QueryErrorHandling;
import com.ixdaro.database.internal.query.ResultToPointAggregateStoreConversionUtil;
import com.ixdaro.database.internal.query.resolution.IResolvedAggregatedElement;
import com.ixdaro.database.internal.query.resolution.IResolvedSelectionField;
import com.ixdaro.database.internal.query.resolution.IResultModel;
import com.ixdaro.tech.aggregation.api.IAggregationBinding;
import com.ixdaro.tech.aggregation.internal.store.IAggregateStore;
import com.ixdaro.tech.aggregation.internal.store.IAggregateStoreBinding;
import com.ixdaro.tech.aggregation.internal.store.impl.AggregateStoreBindingCompiler;
import com.ixdaro.tech.aggregation.internal.tracker.IRetrievalResultTracker;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.concurrency.api.interrupt.InterruptionUtil;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;
import com.ixdaro.tech.core.internal.index.Bits;
import com.ixdaro.tech.dictionaries.internal.impl.AFixedLengthIntegerArrayDictionary;
import com.ixdaro.tech.partitioning.internal.IPartitionMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountedCompleter;
import java.util.function.Supplier;

import lombok.Getter;

/**
 * Task reading the rows of the result of an external database into one
 * {@link AggregateQueryResult} per partition, handed to the acceptor when the task completes.
 *
 * <p>Subclasses move through their raw result ({@link #advanceInResult()}) and give readers of the
 * current row ({@link #appendResult()} calling {@link #doAppend(List, List)}).
 *
 * @param <S> the resolved group-by fields
 * @param <A> the resolved aggregations
 * @param <R> the raw result
 */
public abstract class AResultToAggregateQueryResultConverterTask<
		S extends IResolvedSelectionField, A extends IResolvedAggregatedElement, R>
		extends CancellableCountedCompleter<Void> {

	/** The raw result. */
	protected final R rawResult;

	/** The shape of the result. */
	@Getter
	private final IResultModel<S, A> resultModel;

	private final int resultChunkSize;
	private final Supplier<? extends IRetrievalResultTracker> trackerSupplier;
	private final IPartitionMapper resultPartitionMapper;
	private final IPartitionedAggregateResultAcceptor acceptor;
	private final QueryErrorHandling errorHandling;

	/** The statistics of the conversion. */
	private final AggregateQueryResultStats stats;

	/** The initial capacity of the result of a partition. */
	private final int batchSize;

	/** How many rows are read between two checks of interruption. */
	private final int interruptionCheckPeriod;

	/** The results, by partition. */
	private final Map<Integer, AggregateQueryResult> resultsByPartition = new HashMap<>();

	/**
	 * Creates the task.
	 *
	 * @param parent the parent task
	 * @param rawResult the raw result
	 * @param resultModel the shape of the result
	 * @param resultChunkSize the chunk size of the aggregate stores
	 * @param trackerSupplier gives the tracker bounding the size of each result
	 * @param resultPartitionMapper gives the partition of a point
	 * @param acceptor receives the results
	 * @param errorHandling wraps the errors met while reading
	 * @param stats the statistics of the conversion
	 * @param batchSize the initial capacity of the result of a partition
	 * @param interruptionCheckPeriod how many rows are read between two checks of interruption
	 */
	protected AResultToAggregateQueryResultConverterTask(
			final CancellableCountedCompleter<?> parent,
			final R rawResult,
			final IResultModel<S, A> resultModel,
			final int resultChunkSize,
			final Supplier<? extends IRetrievalResultTracker> trackerSupplier,
			final IPartitionMapper resultPartitionMapper,
			final IPartitionedAggregateResultAcceptor acceptor,
			final QueryErrorHandling errorHandling,
			final AggregateQueryResultStats stats,
			final int batchSize,
			final int interruptionCheckPeriod) {
		super(parent);
		this.rawResult = rawResult;
		this.resultModel = resultModel;
		this.resultChunkSize = resultChunkSize;
		this.trackerSupplier = trackerSupplier;
		this.resultPartitionMapper = resultPartitionMapper;
		this.acceptor = acceptor;
		this.errorHandling = errorHandling;
		this.stats = stats;
		this.batchSize = batchSize;
		this.interruptionCheckPeriod = interruptionCheckPeriod;
	}

	/** Reads the raw result, calling {@link #doAppend(List, List)} with readers of its rows. */
	protected abstract void appendResult();

	/** @return whether the raw result moved to a next row */
	protected abstract boolean advanceInResult();

	@Override
	protected void computeSafely() throws Throwable {
		try {
			appendResult();
		} catch (final Exception e) {
			throw this.errorHandling.wrap(e);
		}
	}

	@Override
	protected void onRegularCompletion(final CountedCompleter<?> caller) throws Throwable {
		final long start = System.nanoTime();
		this.resultsByPartition.forEach(this.acceptor::onResult);
		this.stats.addAggregateMergingCpuTime(System.nanoTime() - start);
		super.onRegularCompletion(caller);
	}

	/**
	 * Reads every remaining row: maps its group-by values to dictionary positions, finds its point
	 * in the result of its partition, and copies (new point) or aggregates (known point) its
	 * measures there.
	 *
	 * @param pointReaders readers of the group-by values of the current row, one per group-by field
	 * @param measureReaders readers of the measures of the current row, one per aggregation
	 */
	protected void doAppend(final List<IPositionalReader> pointReaders, final List<IPositionalReader> measureReaders) {
		final List<S> fields = this.resultModel.getSelectionFields();
		final Map<Integer, IAggregateStoreBinding> bindingsByPartition = new HashMap<>();
		int[] coordinates = new int[fields.size()];
		ResultToPointAggregateStoreConversionUtil.IntArrayReader coordinatesReader =
				new ResultToPointAggregateStoreConversionUtil.IntArrayReader(coordinates);
		int row = 0;
		while (advanceInResult()) {
			if (row % this.interruptionCheckPeriod == 0) {
				InterruptionUtil.checkInterruption();
			}
			long start = System.nanoTime();
			for (int i = 0; i < coordinates.length; i++) {
				coordinates[i] = fields.get(i).getDictionary().map(pointReaders.get(i).read(row));
			}
			this.stats.addDictionarizeCpuTime(System.nanoTime() - start);
			final int partitionId = this.resultPartitionMapper.applyAsInt(coordinatesReader);
			final PointAggregateStore store = this.resultsByPartition
					.computeIfAbsent(partitionId, id -> createResult())
					.getPointAggregateStore();
			start = System.nanoTime();
			final long positionWithFlags = store.getPoints().mapWithFlags(coordinates);
			this.stats.addPointListContributingCpuTime(System.nanoTime() - start);
			if (!Bits.isSet(positionWithFlags, AFixedLengthIntegerArrayDictionary.COPIED_POINT_FLAG)) {
				// The point list keeps this array: the next row needs a new one.
				coordinates = new int[fields.size()];
				coordinatesReader = new ResultToPointAggregateStoreConversionUtil.IntArrayReader(coordinates);
			}
			final int position = Bits.unpack2(positionWithFlags);
			store.ensureCapacity(position + 1);
			final IAggregateStoreBinding binding = bindingsByPartition.computeIfAbsent(
					partitionId, id -> bind(store.getAggregates(), measureReaders));
			start = System.nanoTime();
			if (Bits.isSet(positionWithFlags, AFixedLengthIntegerArrayDictionary.NEW_POINT_FLAG)) {
				binding.copy(row, position);
			} else {
				binding.aggregate(row, position);
			}
			this.stats.addAggregateContributingCpuTime(System.nanoTime() - start);
			this.stats.addRow();
			row++;
		}
	}

	private AggregateQueryResult createResult() {
		final AggregateQueryResult result = ResultToPointAggregateStoreConversionUtil
				.createNewAggregateQueryResult(this.resultModel, this.resultChunkSize, this.trackerSupplier);
		result.getPointAggregateStore().ensureCapacity(this.batchSize);
		return result;
	}

	private static IAggregateStoreBinding bind(final IAggregateStore store, final List<IPositionalReader> measureReaders) {
		final IAggregationBinding[] bindings = new IAggregationBinding[store.getColumnCount()];
		for (int i = 0; i < bindings.length; i++) {
			bindings[i] = store.bindAggregates(measureReaders.get(i), i);
		}
		return AggregateStoreBindingCompiler.getBinding(store, bindings);
	}
}
