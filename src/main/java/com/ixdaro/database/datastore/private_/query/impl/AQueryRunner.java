package com.ixdaro.database.datastore.private_.query.impl;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.IPartitionedResultAcceptor;
import com.ixdaro.database.datastore.internal.IDatastoreSchemaQueryMetadata;
import com.ixdaro.database.datastore.internal.query.impl.DatastoreQueryHelper;
import com.ixdaro.database.datastore.private_.query.IBaseQueryRunner;
import com.ixdaro.database.datastore.private_.query.ICompiledQuery;
import com.ixdaro.database.datastore.private_.query.IOuterReferencePolicy;
import com.ixdaro.database.datastore.private_.query.IQueryRunner;
import com.ixdaro.database.datastore.private_.query.IRecordQuery;
import com.ixdaro.database.datastore.private_.query.InvalidQueryException;
import com.ixdaro.database.datastore.private_.query.plan.IQueryPlanner;
import com.ixdaro.database.datastore.private_.query.plan.impl.SimpleQueryPlanner;
import com.ixdaro.database.internal.ObservabilityUtil;
import com.ixdaro.database.internal.query.DatabaseQueryCompleterWithObservability;
import com.ixdaro.database.internal.schema.DatabaseSchemaUtil;
import com.ixdaro.tech.concurrency.api.ICompletionSync;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedRunnable;
import com.ixdaro.tech.concurrency.internal.impl.CompletionSync;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.records.api.ICursor;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.NonNull;

/**
 * Abstract query running with method chaining.
 *
 * @see IQueryRunner
 */
public abstract class AQueryRunner implements
		IBaseQueryRunner,
		IQueryRunner,
		IQueryRunner.IHasCompiledQuery<IQueryRunner.IHasRunnableQuery>,
		IQueryRunner.IHasRunnableQuery {

	/** The default query planner to use */
	public static final IQueryPlanner DEFAULT_QUERY_PLANNER = SimpleQueryPlanner.INSTANCE;

	/** The metadata of the datastore containing info about values of the store */
	protected final IDatastoreSchemaQueryMetadata queryMetadata;

	/** Compiler of the query */
	protected QueryCompiler queryCompiler;

	/**
	 * If {@code true} run queries on the current thread.
	 */
	protected boolean onCurrentThread;

	/** {@code true} if retrieved field values should be still dictionarized */
	protected boolean dictionarizedValues;

	/** The query to run */
	protected ICompiledQuery compiledQuery;

	/** The compiled condition parameters */
	protected Map<String, Object> parameters;

	/**
	 * A {@link ICompletionSync} to wrap the current thread.
	 */
	protected static final ICompletionSync CURRENT_THREAD_COMPLETION_SYNC = new SyncCompletionSync();

	/**
	 * Constructor.
	 *
	 * @param queryMetadata The metadata of the datastore containing info about values of the store
	 */
	protected AQueryRunner(final IDatastoreSchemaQueryMetadata queryMetadata) {
		this.queryMetadata = queryMetadata;

		// Runs use no parameters until withParameters is called.
		this.parameters = ICompiledQuery.WITHOUT_PARAMETER;
		// The default planner applies until withQueryPlanner replaces the compiler.
		this.queryCompiler = new QueryCompiler(DEFAULT_QUERY_PLANNER, queryMetadata);
		this.dictionarizedValues = false;
	}

	@Override
	public IQueryRunner withQueryPlanner(final IQueryPlanner queryPlanner) {
		// The planner lives inside the compiler, so a new compiler is built. Only later compile
		// calls use it.
		this.queryCompiler = new QueryCompiler(queryPlanner, this.queryMetadata);
		return this;
	}

	@Override
	public AQueryRunner withDictionarizedValues() {
		this.dictionarizedValues = true;
		return this;
	}

	@Override
	public IQueryRunner.IHasStore forStore(final String storeName) {
		return new QueryBuilder(storeName);
	}

	@Override
	public IQueryRunner.IHasRunnableQuery forQuery(final IRecordQuery query) {
		final ICompiledQuery compiledQuery = compile(query);
		return withQueryInternal(compiledQuery);
	}

	@Override
	public IQueryRunner.IHasCompiledQuery<IQueryRunner.IHasRunnableQuery> forQuery(final ICompiledQuery query) {
		return withQueryInternal(query);
	}

	@Override
	public IQueryRunner.IHasRunnableQuery withParameters(@NonNull final Map<String, Object> parameters) {
		// The map is copied, so later changes to the caller's map do not affect the run. A null
		// map is rejected by @NonNull.
		this.parameters = new HashMap<>(parameters);
		return this;
	}

	@Override
	public IQueryRunner.IHasRunnableQuery withoutParameters() {
		this.parameters = ICompiledQuery.WITHOUT_PARAMETER;
		return this;
	}

	@Override
	public IQueryRunner.ICursorRunner onCurrentThread() {
		// The flag is set on this runner itself, so every later run from it also executes on the
		// calling thread.
		this.onCurrentThread = true;

		return new IQueryRunner.ICursorRunner() {

			@Override
			public IQueryRunner.ITimeoutCursorRunner withDictionarizedValues() {
				return AQueryRunner.this.withDictionarizedValues();
			}

			@Override
			public IQueryRunner.IHasAcceptor withAcceptor(final IPartitionedResultAcceptor acceptor) {
				return AQueryRunner.this.withAcceptor(acceptor);
			}

			@Override
			public ICursor run() {
				return AQueryRunner.this.runCursor();
			}
		};
	}

	@Override
	public ICursor run() {
		return runCursor();
	}

	@Override
	public IQueryRunner.IHasAcceptor withAcceptor(final IPartitionedResultAcceptor acceptor) {
		return new QueryRunnerWithAcceptor(acceptor);
	}

	/**
	 * Compiles a query with the compiler of this runner.
	 *
	 * @param query The query to compile
	 * @return The compiled form of the query
	 * @throws InvalidQueryException If the query is invalid
	 */
	public ICompiledQuery compile(final IRecordQuery query) throws InvalidQueryException {
		return compile(this.queryCompiler, query);
	}

	/**
	 * Compiles a query from datastore metadata.
	 *
	 * @param queryMetadata The metadata of the datastore containing info about values of the store
	 * @param query Native IxdaRo query
	 * @return The compiled form of the query
	 * @throws InvalidQueryException If the query is invalid
	 */
	public static ICompiledQuery compile(final IDatastoreSchemaQueryMetadata queryMetadata, final IRecordQuery query) {
		return compile(new QueryCompiler(queryMetadata), query);
	}

	/**
	 * Compiles a query.
	 *
	 * @param queryCompiler The compiler to use
	 * @param query The query to compile
	 * @return The compiled form of the query
	 * @throws InvalidQueryException If the query is invalid
	 */
	private static ICompiledQuery compile(
			final QueryCompiler queryCompiler,
			final IRecordQuery query) {
		// Validate the query
		final QueryValidator validator = new QueryValidator(queryCompiler.schemaQueryMetadata.getMetadata());
		// Validation comes before compilation, so an invalid query fails with
		// InvalidQueryException before any compilation work.
		validator.validate(query);

		return queryCompiler.compileRecordQuery(query);
	}

	/**
	 * Defines the query to run on a new runner.
	 *
	 * @param compiledQuery The query to run
	 * @return A new instance populating this instance
	 */
	protected AQueryRunner withQueryInternal(final ICompiledQuery compiledQuery) {
		// The compiled query goes to a new runner from spawn; this runner's compiledQuery is not
		// changed.
		final AQueryRunner runner = spawn();
		runner.compiledQuery = compiledQuery;
		return runner;
	}

	/**
	 * Creates a new instance with no filled field for chaining query runner step.
	 *
	 * @return A new instance populating the datastore view
	 */
	protected abstract AQueryRunner spawn();

	/**
	 * Proceed the query running.
	 *
	 * @return The cursor of this query.
	 */
	protected ICursor runCursor() {
		// Taken before the flush and the run, so the reported duration covers both.
		final long startTime = System.nanoTime();

		// Create the cursor
		final DatastoreQueryHelper.CursorCreator creator = new DatastoreQueryHelper.CursorCreator(
				this.compiledQuery,
				this.dictionarizedValues);

		// Proceed the query in synchronous mode
		final ICompletionSync sync = runCompletion(creator);
		// Blocks until the query ends. In current-thread mode the sync is already done and this
		// returns at once.
		sync.awaitCompletion();

		try {
			final ICursor cursor = creator.getCursor();
			// Metrics are sent on success and on failure alike; the failure is then rethrown
			// unchanged.
			ObservabilityUtil.sendQueryMetrics(
					startTime,
					true,
					"list",
					this.compiledQuery.getOriginatingQuery().getStoreName());
			return cursor;
		} catch (final Throwable e) {
			ObservabilityUtil.sendQueryMetrics(
					startTime,
					false,
					"list",
					this.compiledQuery.getOriginatingQuery().getStoreName());
			throw e;
		}
	}

	/**
	 * Runs query using the given result acceptor.
	 *
	 * <p> This method firstly flush the main transaction then runs the query.
	 *
	 * @param acceptor The {@link IPartitionedResultAcceptor} that will processed the query
	 * @return a Future to wait for the end of the query
	 */
	protected ICompletionSync runCompletion(final IPartitionedResultAcceptor acceptor) {
		// Flush the main transaction before running the query
		try {
			// The flush comes first so the query runs after the main transaction is flushed. Any
			// failure is wrapped with the store name.
			flush();
		} catch (final Throwable e) {
			throw new IxdaRoRuntimeException("A problem occurred while trying to flush the transaction in the store "
					+ this.compiledQuery.getOriginatingQuery().getStoreName(), e);
		}

		return runQuery(acceptor);
	}

	/**
	 * Runs query using the given result acceptor.
	 *
	 * @param acceptor The {@link IPartitionedResultAcceptor} that will receive the results
	 * @return a Future to wait for the end of the query
	 */
	protected ICompletionSync runQuery(final IPartitionedResultAcceptor acceptor) {
		// Run the query
		final ICompletionSync completer;

		// If the query should be run on the current thread, no task is forked
		if (this.onCurrentThread) {
			// The query has already finished when runQuery returns, so the returned sync always
			// reports done.
			completer = CURRENT_THREAD_COMPLETION_SYNC;
			runQuery(completer, acceptor);
		} else {
			final CompletionSync realCompleter = new CompletionSync();

			// The forked task is given the observability wrapper, while the caller gets
			// realCompleter to wait on.
			final ICompletionSync wrapCompleter = new DatabaseQueryCompleterWithObservability(
					realCompleter,
					this.compiledQuery.getOriginatingQuery().getStoreName(),
					"distinct");

			runQuery(wrapCompleter, acceptor);

			completer = realCompleter;
		}

		return completer;
	}

	/**
	 * Runs query using the given result acceptor and a specific completer
	 *
	 * @param completer Will wait for the end of this process
	 * @param acceptor The results will be forwarded to the acceptor
	 */
	protected void runQuery(
			final ICompletionSync completer,
			final IPartitionedResultAcceptor acceptor) {
		if (this.onCurrentThread) {
			// In this mode the query runs fully inside this call and the completer is not used.
			this.compiledQuery.run(getView(), acceptor, this.parameters, this.dictionarizedValues);
		} else {
			// The casts require a completer that is also a CountedCompleter. The shared
			// SyncCompletionSync is not one, and it is only used on the current-thread path.
			final ForkJoinTask<?> task = CancellableCountedRunnable.running(
					(CountedCompleter<Void>) completer,
					r -> {
						// A failure during submission completes the completer exceptionally. That
						// way it reaches whoever waits on it instead of being lost inside the
						// forked task.
						try {
							this.compiledQuery.submit(
									(CountedCompleter<Void>) completer,
									getView(),
									acceptor,
									this.parameters,
									this.dictionarizedValues);
						} catch (final Throwable t) {
							((CountedCompleter<?>) completer).completeExceptionally(t);
						}
					});

			// fork returns at once; the query runs in the pool, and completion is signalled
			// through the completer.
			task.fork();
		}
	}

	/**
	 * A {@link ICompletionSync} always completed that will keep in sync the current thread with the current query thread.
	 */
	public static class SyncCompletionSync implements ICompletionSync {

		@Override
		public boolean isDone() {
			return true;
		}

		@Override
		public void awaitCompletion() {

		}

		@Override
		public void awaitCompletion(final long timeout, final TimeUnit unit) throws TimeoutException {

		}
	}

	/**
	 * QueryRunnerWithAcceptor : Runs the query and forwards its results to an acceptor
	 *
	 * @see IQueryRunner
	 */
	protected class QueryRunnerWithAcceptor implements IQueryRunner.IHasAcceptor {

		/** The acceptor receiving the results */
		protected IPartitionedResultAcceptor acceptor;

		/**
		 * Constructor
		 *
		 * @param acceptor The acceptor receiving the results.
		 */
		public QueryRunnerWithAcceptor(final IPartitionedResultAcceptor acceptor) {
			this.acceptor = acceptor;
		}

		@Override
		public ICompletionSync run() {
			return AQueryRunner.this.runCompletion(this.acceptor);
		}

		@Override
		public void runAsync(final CountedCompleter<?> completer) {
			// Flush the main transaction before running the query
			try {
				// runAsync does not go through runCompletion, so it flushes itself before running.
				AQueryRunner.this.flush();
			} catch (final Throwable e) {
				throw new IxdaRoRuntimeException("A problem occurred while trying to flush the transaction in the store "
						+ AQueryRunner.this.compiledQuery.getOriginatingQuery().getStoreName(), e);
			}

			if (AQueryRunner.this.onCurrentThread) {
				// Only RuntimeExceptions are routed to the completer. Errors propagate straight to
				// the caller and the completer is left untouched.
				RuntimeException exceptionOnRun;
				try {
					AQueryRunner.this.compiledQuery.run(AQueryRunner.this.getView(),
							this.acceptor,
							AQueryRunner.this.parameters,
							AQueryRunner.this.dictionarizedValues);
					exceptionOnRun = null;
				} catch (final RuntimeException e) {
					exceptionOnRun = e;
				}
				if (exceptionOnRun == null) {
					completer.tryComplete();
				} else {
					completer.completeExceptionally(exceptionOnRun);
				}
			} else {
				// Requires the given completer to also implement ICompletionSync; otherwise this
				// cast throws ClassCastException.
				AQueryRunner.this.runQuery((ICompletionSync) completer, this.acceptor);
			}
		}

		@Override
		public IQueryRunner.IVoidRunner onCurrentThread() {
			// Sets the flag on the outer runner, so its later runs also stay on the calling
			// thread.
			AQueryRunner.this.onCurrentThread = true;

			return () -> AQueryRunner.this.runCompletion(this.acceptor).awaitCompletion();
		}
	}

	/**
	 * QueryBuilder : Takes an optional condition and report available fields
	 *
	 * @see IQueryRunner
	 */
	protected class QueryBuilder implements
			IQueryRunner.IHasStore,
			IQueryRunner.IHasCondition {

		/** Name of the store to query. */
		protected final String storeName;

		/**
		 * A condition to apply in this query (in its first step).
		 */
		protected ICondition condition;

		/** The maximum number of results that can be returned by this query. */
		protected int limit;

		/** Policy to use when determining on which fields the condition should be re-written */
		protected IOuterReferencePolicy outerReferencePolicy;

		/**
		 * Constructor
		 *
		 * @param storeName The store name
		 */
		public QueryBuilder(final String storeName) {
			this.storeName = storeName;
			// The limit stays 0 unless withResultsLimit is called, and it is passed to RecordQuery
			// unchanged.
			this.limit = 0;
			// By default no outer-reference rewriting is requested.
			this.outerReferencePolicy = new RecordQuery.WithoutOuterReference();
		}

		@Override
		public IQueryRunner.IHasCondition withCondition(final ICondition c) {
			// A null condition is rejected here, before any query is built.
			this.condition = Objects.requireNonNull(c, "Null condition provided");
			return this;
		}

		@Override
		public IQueryRunner.IHasCondition withoutCondition() {
			// TRUE stands for "no filter" while keeping the condition non-null.
			return withCondition(BaseConditions.TRUE);
		}

		@Override
		public IQueryRunner.IHasRunnableQuery selectingAllStoreFields() {
			return selecting(AQueryRunner.this.queryMetadata.getMetadata().getStoreMetadata(this.storeName).getFieldNames());
		}

		@Override
		public IQueryRunner.IHasRunnableQuery selectingAllReachableFields() {
			final List<AliasedField> allReachableFields = DatabaseSchemaUtil.getAllReachableFields(
					AQueryRunner.this.queryMetadata.getMetadata().getDatastoreSchemaDescription(),
					this.storeName);
			return withAliasedFields(allReachableFields);
		}

		@Override
		public IQueryRunner.IHasRunnableQuery withAliasedFields(final List<AliasedField> fields) {
			// Defines the query
			final IRecordQuery query = new RecordQuery(
					this.storeName,
					this.condition,
					fields,
					this.outerReferencePolicy,
					this.limit);
			return AQueryRunner.this.forQuery(query);
		}

		@Override
		public IQueryRunner.IHasCondition withResultsLimit(final int limit) {
			this.limit = limit;
			return this;
		}

		@Override
		public IQueryRunner.IHasCondition withOuterReferencePolicy(
				final boolean autoDetecting,
				final Collection<String> manualFields) {
			return withOuterReferencePolicy(new RecordQuery.OuterReferencePolicy(autoDetecting, manualFields));
		}

		@Override
		public IQueryRunner.IHasCondition withOuterReferencePolicy(final IOuterReferencePolicy policy) {
			this.outerReferencePolicy = policy;
			return this;
		}
	}
}
