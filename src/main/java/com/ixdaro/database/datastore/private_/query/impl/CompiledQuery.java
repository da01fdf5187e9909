package com.ixdaro.database.datastore.private_.query.impl;

import com.ixdaro.database.api.query.IPartitionedResultAcceptor;
import com.ixdaro.database.api.query.IQueryResultFormat;
import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.database.datastore.internal.log.impl.DatastoreQueryTiming;
import com.ixdaro.database.datastore.private_.IDatastoreView;
import com.ixdaro.database.datastore.private_.IStorePartitionVersion;
import com.ixdaro.database.datastore.private_.IStorePartitionView;
import com.ixdaro.database.datastore.private_.query.ICompiledOperation;
import com.ixdaro.database.datastore.private_.query.ICompiledQuery;
import com.ixdaro.database.datastore.private_.query.ICursorFactory;
import com.ixdaro.database.datastore.private_.query.ICursorFactoryProvider;
import com.ixdaro.database.datastore.private_.query.IOuterReferencePolicy;
import com.ixdaro.database.datastore.private_.query.IRecordQuery;
import com.ixdaro.database.datastore.private_.query.plan.ExecutionPlan;
import com.ixdaro.database.datastore.private_.query.plan.IExecutionPlanBuilder;
import com.ixdaro.database.datastore.private_.query.plan.IMatchingRowsHolder;
import com.ixdaro.database.datastore.private_.query.plan.impl.ExecutionPlanBuilder;
import com.ixdaro.database.datastore.private_.query.plan.impl.MatchingRowsHolder;
import com.ixdaro.database.datastore.private_.query.plan.impl.SingleThreadExecutionPlanBuilder;
import com.ixdaro.database.internal.query.ConditionCompilerUtils;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.concurrency.api.ICompletionSync;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CompleterUtil;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.log.IQueryTiming;
import com.ixdaro.tech.core.internal.log.QueryTimingCollector;
import com.ixdaro.tech.core.internal.trove.impl.QIntSet;
import com.ixdaro.tech.partitioning.internal.INumaNodeSelector;
import com.ixdaro.tech.partitioning.internal.IPartitioning;
import com.ixdaro.tech.partitioning.internal.select.IPartitionSelector;
import com.ixdaro.tech.records.api.ICursor;

import gnu.trove.map.TIntIntMap;
import gnu.trove.set.TIntSet;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Compiled version of a {@link IRecordQuery}.
 *
 */
public class CompiledQuery implements ICompiledQuery {

	private static final Logger logger = Logger.getLogger(CompiledQuery.class.getName());

	/** The original non compiled query */
	protected final IRecordQuery originating;

	/** The query plan */
	protected final CompiledQueryPlan plan;

	/** The factory to use to build the cursors to be returned to the inner consumer */
	protected final ICursorFactoryProvider cursorFactoryProvider;

	/** The selector of partitions */
	protected final IPartitionSelector partitionSelector;

	/** Compilation time (nanoseconds) */
	protected long compilationTime;
	protected final IQueryResultFormat queryResultFormat;

	/** Maps fields indexes to positions in the result records */
	protected final TIntIntMap fieldMapping;
	private final IPartitioning partitioning;
	private final INumaNodeSelector numaNodeSelector;

	public CompiledQuery(IRecordQuery originating, CompiledQueryPlan plan, IQueryResultFormat queryResultFormat,
			IPartitioning partitioning, TIntIntMap fieldMapping, ICursorFactoryProvider cursorFactoryProvider,
			IPartitionSelector partitionSkipper, INumaNodeSelector numaNodeSelector) {
		this.originating = originating;
		this.cursorFactoryProvider = cursorFactoryProvider;
		this.plan = plan;
		this.queryResultFormat = queryResultFormat;
		this.fieldMapping = fieldMapping;
		this.partitionSelector = partitionSkipper;
		this.partitioning = partitioning;
		this.numaNodeSelector = numaNodeSelector;
	}

	@Override
	public IRecordQuery getOriginatingQuery() {
		return this.originating;
	}

	@Override
	public ListQuery getUnderlyingQuery() {
		return this.originating.toListQuery();
	}

	@Override
	public ICursor runOnPartition(
			IDatastoreView view,
			int partitionId,
			Map<String, Object> parameters,
			IMatchingRowsHolder holder,
			boolean dictionarized) {
		ConditionCompilerUtils.validatePreparedQueriesNamedParameters(originating.getCondition(), parameters);
		final ICursorFactory cursorFactory = cursorFactoryProvider.create(dictionarized);
		// Wrap the single requested partition in a set so the partition selector can prune it with
		// the same call used for whole-store runs.
		TIntSet ids = new QIntSet(new int[] { partitionId }, -1);
		// If the selector prunes this partition for these parameters, return an empty cursor
		// without planning or executing anything.
		if (partitionSelector.getPartitionsToRunOn(ids, parameters).isEmpty()) {
			return cursorFactory.createEmptyCursor();
		}
		// The plan still adds a task for every partition of the store. This acceptor keeps only
		// the cursor for partitionId and drops the others.
		final SinglePartitionCursorAcceptor acceptor = new SinglePartitionCursorAcceptor(partitionId);
		doRunOnCurrentThread(view, ids, acceptor, holder, parameters, cursorFactory);
		return acceptor.getResult();
	}

	/**
	 * Computes compiledTasks for a view and a query.
	 *
	 * @param view
	 *            The view to the datastore.
	 * @param partitionIds
	 *            The ids of partitions on which the execution plan has to be generated.
	 * @param acceptor
	 *            an object that accept the results of the query
	 * @param planBuilder
	 *            builder of the execution plan
	 *
	 * @return the plan
	 */
	protected ExecutionPlan plan(
			IDatastoreView view,
			TIntSet partitionIds,
			final IPartitionedResultAcceptor acceptor,
			IExecutionPlanBuilder planBuilder) {

		final CompiledQueryPlan plan = this.plan;

		// Add all the execution step to the builder
		for (final ICompiledOperation operation : plan.operations()) {
			// Operation steps are added before the result tasks, in the order the compiled plan
			// lists them.
			operation.plan(view, partitionIds, planBuilder);
		}

		// Every partition of the base store gets exactly one final task, so the acceptor gets an
		// onResult for each one. Unselected partitions receive an empty cursor.
		final List<? extends IStorePartitionView> basePartitions = view.getPartitions(originating.getStoreName());

		for (final IStorePartitionView partition : basePartitions) {
			if (partitionIds.contains(partition.getPartitionId())) {
				planBuilder.addResultAcceptorTask(partition, acceptor);
			} else {
				planBuilder.addEmptyCompletionTaskForPartition(partition, acceptor);
			}
		}

		return planBuilder.build();
	}

	/**
	 * @param view
	 *            The view to the datastore.
	 * @param partitionIds
	 *            The ids of partitions on which to execute the query.
	 * @param acceptor
	 *            The acceptor that will receive the result of this query.
	 */
	protected void doRunOnCurrentThread(
			IDatastoreView view,
			TIntSet partitionIds,
			IPartitionedResultAcceptor acceptor,
			IMatchingRowsHolder holder,
			Map<String, Object> parameters,
			final ICursorFactory cursorFactory) {

		final long start = System.nanoTime();
		try {
			ConditionCompilerUtils.validatePreparedQueriesNamedParameters(originating.getCondition(), parameters);
			final IExecutionPlanBuilder planBuilder =
					new SingleThreadExecutionPlanBuilder(view, holder, parameters, cursorFactory);
			// The single-thread builder yields tasks that are run one after another, in list
			// order, on the caller's thread.
			final List<ACompiledTask> tasks = plan(view, partitionIds, acceptor, planBuilder).executionTasks();

			// Time taking computation, check level to reduce performance impact
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, CompleterUtil.getSummary(tasks));
			}
			for (ACompiledTask task : tasks) {
				task.execute();
			}

			// A failure in complete() is passed to completeExceptionally, so the acceptor is
			// always told how the run ended.
			try {
				acceptor.complete();
			} catch (final Throwable th) {
				acceptor.completeExceptionally(th);
			}
		} finally {
			// Timing is recorded even if execution threw, but only when at least one partition was
			// selected.
			if (!partitionIds.isEmpty()) {
				final long epochId = getEpochId(view);
				// epochId is irrelevant if partitionIds is empty
				collectQueryExecutionTiming(epochId, this, start, this.compilationTime, true);
			}
		}
	}

	/**
	 * Obtains the epoch ID from {@code view}.
	 *
	 * @param view
	 *            The view asking.
	 * @return The epoch ID if {@code view} has partitions, -1 otherwise.
	 */
	protected long getEpochId(IDatastoreView view) {
		final List<? extends IStorePartitionView> partitions = view.getPartitions(originating.getStoreName());
		if (partitions.isEmpty()) {
			// view has no partitions (probably a rollup), cannot retrieve epoch ID
			return -1;
		} else {
			// The epoch is read from the first partition only. A view whose partitions are not
			// versions reports -1.
			final IStorePartitionView onePartition = partitions.get(0);
			if (onePartition instanceof IStorePartitionVersion) {
				IStorePartitionVersion version = (IStorePartitionVersion) onePartition;
				return version.getEpochId();
			} else {
				// not a IStorePartitionVersion, can only be a view so epoch id is not relevant
				return -1;
			}
		}
	}

	/**
	 * Involves {@link QueryTimingCollector} for query execution timing.
	 * <p>
	 * The supplier is passed to {@link QueryTimingCollector#collectTiming(com.ixdaro.tech.core.internal.log.QueryTimingCollector.QueryCategory, Supplier)}
	 * only if it's necessary since the supplier creation incurs cost.
	 */
	protected static void collectQueryExecutionTiming(
			final long epochId,
			final ICompiledQuery compiledQuery,
			final long start,
			final long compilationTime,
			final boolean onCurrentThread) {

		// Check first so the supplier is built only when DATASTORE timings are actually collected.
		if (QueryTimingCollector.canCollectTiming(QueryTimingCollector.QueryCategory.DATASTORE)) {
			// Nanoseconds are truncated to whole milliseconds, for example 2_900_000 ns becomes 2
			// ms.
			final long elapsedTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
			QueryTimingCollector.collectTiming(
					QueryTimingCollector.QueryCategory.DATASTORE,
					new QueryTimingSupplier(epochId, compiledQuery, compilationTime, onCurrentThread, elapsedTime));
		}
	}

	/**
	 * The entity that allows the query execution to be timed and automatically notified of the execution.
	 *
	 */
	@AllArgsConstructor
	private static class QueryTimingSupplier implements Supplier<IQueryTiming> {

		/** if <0, doesn't care */
		private long epochId;

		private ICompiledQuery compiledQuery;

		private long compilationTime;

		private boolean onCurrentThread;

		/** duration of the execution in ms. */
		private long elapsedTime;

		@Override
		public IQueryTiming get() {
			final DatastoreQueryTiming timing = new DatastoreQueryTiming();
			final IRecordQuery recordQuery = this.compiledQuery.getOriginatingQuery();
			final IOuterReferencePolicy outerReferencePolicy = recordQuery.getOuterReferencePolicy();
			timing.setEpochId(this.epochId);
			timing.setStoreName(recordQuery.getStoreName());
			timing.setFields(recordQuery.getSelectedFields());
			timing.setCondition(recordQuery.getCondition().toString());
			timing.setResultLimit(recordQuery.getLimit());
			timing.setAutoDetectOuterReference(outerReferencePolicy.autoDetectSimple());
			timing.setForcedOuterReferences(outerReferencePolicy.getForcedOuterReferences());
			timing.setOnCurrentThread(this.onCurrentThread);
			timing.setCompilationTime(this.compilationTime);
			timing.setExecutionTime(this.elapsedTime);
			return timing;
		}
	}

	/**
	 * Set after construction. Until it is called, the timings report a compilation time of 0.
	 */
	public void setCompilationTime(long compilationTime) {
		this.compilationTime = compilationTime;
	}

	@Override
	public ICompletionSync submit(
			IDatastoreView view,
			IPartitionedResultAcceptor acceptor,
			Map<String, Object> parameters,
			boolean dictionarized) {
		ICursorFactory cursorFactory = cursorFactoryProvider.create(dictionarized);
		// A null parent makes the completer the root. fork() schedules it asynchronously, and the
		// caller uses the returned sync to wait for it.
		final QueryPartitionTaskCompleter queryCompleter = doSubmit(null, view, acceptor, createResultHolder(), parameters,
				cursorFactory);

		queryCompleter.fork();
		return queryCompleter;
	}

	@Override
	public void submit(
			CountedCompleter<?> completer,
			IDatastoreView view,
			IPartitionedResultAcceptor acceptor,
			Map<String, Object> parameters,
			boolean dictionarized) {
		// Raise the parent's pending count before the child exists, so the parent cannot complete
		// before this query reports back.
		completer.addToPendingCount(1);
		ICursorFactory cursorFactory = cursorFactoryProvider.create(dictionarized);

		final QueryPartitionTaskCompleter queryCompleter = doSubmit(completer, view, acceptor, createResultHolder(),
				parameters, cursorFactory);

		// Runs the completer in the calling thread instead of forking it. The parent is notified
		// through the pending count added above.
		queryCompleter.compute();
	}

	/**
	 * Usual workflow to submit a query execution.
	 *
	 * @param parent
	 *            The completer parent of the QueryPartitionTaskCompleter if any.
	 * @param view
	 *            The view on which the query is run.
	 * @param acceptor
	 *            The acceptor of the query.
	 * @param holder
	 *            The holder to use to store the temporary results.
	 * @param parameters
	 *            The parameters to use.
	 * @return The completer of the query.
	 */
	protected QueryPartitionTaskCompleter doSubmit(CountedCompleter<?> parent,
	                                               IDatastoreView view,
	                                               IPartitionedResultAcceptor acceptor,
	                                               IMatchingRowsHolder holder,
	                                               Map<String, Object> parameters,
	                                               final ICursorFactory cursorFactory) {
		ConditionCompilerUtils.validatePreparedQueriesNamedParameters(originating.getCondition(), parameters);
		final TIntSet partitionIds = getQueryPartitions(view, parameters);

		IPartitionedResultAcceptor finalAcceptor;
		// The timing wrapper is used only when some partition is selected. Its start time is taken
		// here, so planning is included in the measured time.
		if (partitionIds.isEmpty()) {
			finalAcceptor = acceptor;
		} else {
			// epochId is irrelevant if partitionIds is empty
			finalAcceptor = new QueryExecutionTimingAcceptor(acceptor, this, getEpochId(view));
		}
		final QueryPartitionTaskCompleter completer = new QueryPartitionTaskCompleter(parent, finalAcceptor);

		final IExecutionPlanBuilder planBuilder =
				new ExecutionPlanBuilder(view, holder, parameters, cursorFactory, completer);
		// Per-partition results go straight to the caller's acceptor. The wrapper held by the
		// completer only relays complete or completeExceptionally and records timing.
		final List<ACompiledTask> tasks = plan(view, partitionIds, acceptor, planBuilder).executionTasks();

		// Time taking computation, check level to reduce performance impact
		if (logger.isLoggable(Level.FINE)) {
			logger.log(
					Level.FINE,
					"Execution plan for " + originating + System.lineSeparator() + CompleterUtil.getSummary(tasks));
		}

		// Tasks are only submitted here. The completer is returned before they finish.
		for (ACompiledTask task : tasks) {
			task.submit();
		}
		return completer;
	}

	@Override
	public IMatchingRowsHolder createResultHolder() {
		// Each run gets a fresh holder rooted at the plan's root node, so matching rows are never
		// shared between runs.
		return new MatchingRowsHolder(this.plan.rootNode());
	}

	/**
	 * Compiled task marking a partition as completed.
	 *
	 */
	public static class EmptyCompletionTask extends ACompiledTask {

		/** Class version for serialization. */
		private static final long serialVersionUID = 60000L;

		/** Acceptor of results */
		protected final transient IPartitionedResultAcceptor acceptor;

		/** An empty cursor */
		private final transient ICursor emptyCursor;

		public EmptyCompletionTask(
				CancellableCountedCompleter<Void> parentCompleter,
				final ICursorFactory cursorFactory,
				final IStorePartitionView partition,
				IMatchingRowsHolder holder,
				IPartitionedResultAcceptor acceptor) {
			super(partition, holder.getRoot(), holder, parentCompleter);
			this.acceptor = acceptor;
			this.emptyCursor = cursorFactory.createEmptyCursor();
		}

		@Override
		public void execute() {
			try {
				// Any failure while delivering is reported to the acceptor and not thrown to the
				// executor.
				acceptor.onResult(partition.getPartitionId(), emptyCursor);
			} catch (final Throwable th) {
				acceptor.completeExceptionally(th);
			}
		}

		@Override
		protected void setMatchingRows(final IBitmap rows) {
			// This task never receives rows; it has no upstream filtering work.
			throw new UnsupportedOperationException("This task is only intended for partition without further work.");
		}

		@Override
		public String toString() {
			return "Completing partition " + this.partition + " without work.";
		}
	}

	/**
	 * Compiled task creating the result cursor of a storePartition and passing it to the acceptor.
	 *
	 */
	public static class OnResultPartitionTask extends ACompiledTask {

		private static final long serialVersionUID = -6673909118893869164L;

		/** The father view */
		protected final IDatastoreView view;

		/** Acceptor of results */
		protected final IPartitionedResultAcceptor acceptor;

		/** Factory to use to create cursors */
		protected final ICursorFactory cursorFactory;

		/**
		 * Constructor.
		 *
		 * @param view
		 *            The datastore view.
		 * @param cursorFactory
		 *            A factory to use when creating cursor.
		 * @param parentCompleter
		 *            The completer of the parent task.
		 * @param partition
		 *            The partition where the source rows are stored.
		 * @param holder
		 *            The holder to use when sharing matching rows between tasks.
		 * @param acceptor
		 *            The acceptor of final result.
		 */
		public OnResultPartitionTask(
				final IDatastoreView view,
				final ICursorFactory cursorFactory,
				final CancellableCountedCompleter<Void> parentCompleter,
				final IStorePartitionView partition,
				IMatchingRowsHolder holder,
				final IPartitionedResultAcceptor acceptor) {
			super(partition, holder.getRoot(), holder, parentCompleter);
			this.view = view;
			this.acceptor = acceptor;
			this.cursorFactory = cursorFactory;
		}

		@Override
		public void execute() {
			final int partitionId = this.partition.getPartitionId();
			// The root rows have been filled in by the operation tasks that ran before this one.
			final IBitmap rows = holder.getRootRows(partitionId);
			// The cursor is handed over to the acceptor, which may keep it after onResult returns
			// and is then responsible for closing it.
			try {
				acceptor.onResult(partitionId, generateCursor(partitionId, rows));
			} catch (final Throwable ex) {
				acceptor.completeExceptionally(ex);
			}
		}

		private ICursor generateCursor(final int partitionId, final IBitmap rows) {
			// Checked before looking at rows, so a fully matching partition is read directly
			// without copying every row index into a dedicated cursor.
			if (holder.allRowsMatch(this.node, partitionId)) {
				// We first make sure all the rows are matching this node to avoid copying all
				// the physical rows when unnecessary (ex:querying after a POST_FILTER with no
				// other filter)
				return cursorFactory.createAllRowsCursor(view, partition.getStoreMetadata().getName(),
						partition.getPartitionId());
			} else {
				if (rows.isEmpty()) {
					// No row matches at current node, an empty cursor is enough
					return cursorFactory.createEmptyCursor();
				} else {
					// A dedicated cursor is necessary anyway
					return cursorFactory.createCursor(view, partition.getStoreMetadata().getName(),
							partition.getPartitionId(), rows);
				}
			}
		}

		@Override
		public String toString() {
			return "Create cursor for " + this.partition + ", [factory: " + this.cursorFactory + "]";
		}

	}

	/**
	 * A synchronous acceptor.
	 *
	 */
	@RequiredArgsConstructor
	protected static class SinglePartitionCursorAcceptor implements IPartitionedResultAcceptor {

		/** The result corresponding to the inner {@link #partitionId} */
		@Getter
		private ICursor result;

		/** The inner partition used */
		private final int partitionId;

		@Override
		public void onResult(int partitionId, ICursor resultCursor) {
			// Results for any other partition, including empty completions, are ignored.
			if (partitionId != this.partitionId) {
				return;
			}
			this.result = resultCursor;
		}

		@Override
		public void complete() {
			// Nothing to do
		}

		@Override
		public void completeExceptionally(Throwable ex) {
			// Rethrown so a failure surfaces in the thread that runs the query.
			throw new IxdaRoRuntimeException(ex);
		}

	}

	/**
	 * Wraps an already existing acceptor to capture query execution metrics.
	 *
	 */
	protected static class QueryExecutionTimingAcceptor implements IPartitionedResultAcceptor {

		/** The delegated acceptor */
		protected final IPartitionedResultAcceptor parent;

		/** The start time */
		protected final long startTime;

		/** The query */
		protected final CompiledQuery query;

		protected final long epochId;

		public QueryExecutionTimingAcceptor(IPartitionedResultAcceptor parent, CompiledQuery query, long epochId) {
			super();
			this.parent = parent;
			this.query = query;
			this.startTime = System.nanoTime();
			this.epochId = epochId;
		}

		@Override
		public void onResult(int partitionId, ICursor result) {
			// Nothing to do
		}

		@Override
		public void complete() {
			// A null delegate is tolerated; the timing is still recorded.
			if (this.parent != null) {
				this.parent.complete();
			}
			// Timing is collected after the delegate completes and is flagged as not run on the
			// current thread.
			collectQueryExecutionTiming(this.epochId, this.query, this.startTime, this.query.compilationTime, false);
		}

		@Override
		public void completeExceptionally(Throwable ex) {
			if (this.parent != null) {
				this.parent.completeExceptionally(ex);
			}
			// The failure path records the same timing as the success path.
			collectQueryExecutionTiming(this.epochId, this.query, this.startTime, this.query.compilationTime, false);
		}
	}

	@Override
	public void run(
			IDatastoreView view,
			IPartitionedResultAcceptor acceptor,
			Map<String, Object> parameters,
			boolean dictionarized) {
		final ICursorFactory cursorFactory = cursorFactoryProvider.create(dictionarized);
		// The partitions are selected using these parameters, and then the query runs
		// synchronously on this thread.
		final TIntSet partitionIds = getQueryPartitions(view, parameters);
		doRunOnCurrentThread(view, partitionIds, acceptor, createResultHolder(), parameters, cursorFactory);
	}

	/**
	 * Reads the start store and returns the ids of its partitions that should get selected.
	 *
	 * @param view
	 *            The view on which the query is run.
	 * @param params
	 *            The named parameters of the query.
	 * @return The partitions ids.
	 */
	protected TIntSet getQueryPartitions(IDatastoreView view, Map<String, Object> params) {
		final List<?extends IStorePartitionView> startStore = view.getPartitions(originating.getStoreName());
		// All partition ids of the start store are offered, and the selector returns the subset to
		// run on (possibly empty).
		return partitionSelector
				.getPartitionsToRunOn(new QIntSet(startStore.stream().mapToInt(IStorePartitionView::getPartitionId).toArray(), -1),
						params);
	}

	@Override
	public List<String> getParameterNames() {
		// The list order follows the iteration order of the named-parameter set.
		return
			ConditionCompilerUtils.getNamedParametersSet(originating.getCondition()).stream().toList();
	}

	@Override
	public IPartitionSelector getPartitionSelector() {
		return this.partitionSelector;
	}

	@Override
	public IQueryResultFormat getQueryResultFormat() {
		return this.queryResultFormat;
	}

	public TIntIntMap getFieldMapping() {
		return this.fieldMapping;
	}

	@Override
	public IPartitioning getPartitioning() {
		return this.partitioning;
	}

	@Override
	public INumaNodeSelector getNumaNodeSelector() {
		return this.numaNodeSelector;
	}

}
