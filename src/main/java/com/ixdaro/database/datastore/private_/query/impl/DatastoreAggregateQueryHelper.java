/*
 * Runs an aggregate query by turning it into a record query over a datastore view and feeding the
 * records into a cursor aggregator that groups and aggregates them. The helper hands out one
 * runner per query. The runner resolves dictionaries for group-by and measure fields when it is
 * built. Each run then compiles the record query, forks its submission under a counted completer
 * and routes rows through the aggregator's acceptor. The blocking run merges partitioned results
 * into one result, and the timeout wrapper does the same while also scheduling cancellation of the
 * completer.
 */
package com.ixdaro.database.datastore.private_.query.impl;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.IPartitionedResultAcceptor;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.datastore.internal.IDatastoreSchemaQueryMetadata;
import com.ixdaro.database.datastore.internal.dictionary.ISchemaDictionaryProvider;
import com.ixdaro.database.datastore.private_.IDatastoreView;
import com.ixdaro.database.datastore.private_.impl.SchemaHelper;
import com.ixdaro.database.datastore.private_.query.ICompiledQuery;
import com.ixdaro.database.datastore.private_.query.IRecordQuery;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.AggregateQueryResultMergerResultAcceptor;
import com.ixdaro.database.internal.query.AggregateQueryResultMetadata;
import com.ixdaro.database.internal.query.CoordinatesFormat;
import com.ixdaro.database.internal.query.CursorAggregator;
import com.ixdaro.database.internal.query.IAggregateQueryBuilder;
import com.ixdaro.database.internal.query.IAggregateQueryResult;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;
import com.ixdaro.database.internal.query.resolution.IDictionaryResolver;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;
import com.ixdaro.tech.aggregation.internal.store.IAggregateStore;
import com.ixdaro.tech.aggregation.internal.tracker.IRetrievalResultTracker;
import com.ixdaro.tech.aggregation.internal.tracker.impl.RetrievalResultTracker;
import com.ixdaro.tech.chunks.internal.pool.impl.VallarelPools;
import com.ixdaro.tech.concurrency.api.ICompletionSync;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedRunnable;
import com.ixdaro.tech.concurrency.internal.impl.CompletionSync;
import com.ixdaro.tech.core.api.util.Pair;
import com.ixdaro.tech.core.internal.log.MessageUtil;
import com.ixdaro.tech.dictionaries.api.IDictionary;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

/**
 * Runs aggregate queries on a datastore view.
 */
public class DatastoreAggregateQueryHelper {

	/** View of the datastore on which this query is run. */
	private final IDatastoreView datastoreView;

	/** Associated metadata. */
	private final IDatastoreSchemaQueryMetadata queryMetadata;

	/**
	 * Keeps the view and metadata that every runner made by continueWithQuery copies into its own
	 * fields.
	 */
	public DatastoreAggregateQueryHelper(
			final IDatastoreView datastoreView,
			final IDatastoreSchemaQueryMetadata queryMetadata) {
		this.datastoreView = datastoreView;
		this.queryMetadata = queryMetadata;
	}

	/**
	 * Continues the building of the given aggregate query.
	 *
	 * @param query the query to execute
	 * @return a {@link IAggregateQueryBuilder.IAggregateQueryRunner query runner} for the given query
	 */
	protected IAggregateQueryBuilder.IAggregateQueryRunner continueWithQuery(final AggregateQuery query) {
		// Delegates with an empty immutable operand map, so the submit call always receives a
		// non-null operand map.
		return continueWithQuery(query, Map.of());
	}


	/**
	 * Continues the building of the given aggregate query.
	 *
	 * @param query the query to execute
	 * @param operands the map of operands referenced in the {@link AggregateQuery}
	 * @return a {@link IAggregateQueryBuilder.IAggregateQueryRunner query runner} for the given query
	 */
	protected IAggregateQueryBuilder.IAggregateQueryRunner continueWithQuery(
			final AggregateQuery query,
			final Map<String, Object> operands
	) {
		// Each call builds a fresh runner, and dictionary resolution happens right away, so a
		// group-by field without a dictionary fails here rather than at run time.
		return new AggregateQueryRunnerAdapter(query, operands);
	}

	/** The prefix of the alias used for the aggregated fields. */
	private static final String PREFIX_ALIAS_FOR_AGG_FIELD = "PrefixAliasForAggregatedField_";

	/** Computes the alias based on the aggregated field expression. */
	private static String measureFieldExpressionToAlias(final String fieldExpression) {
		// Plain concatenation: the expression "price" becomes
		// "PrefixAliasForAggregatedField_price", so distinct expressions always get distinct
		// aliases.
		return PREFIX_ALIAS_FOR_AGG_FIELD + fieldExpression;
	}

	/**
	 * Implements the {@link IAggregateQueryBuilder.IAggregateQueryRunner query runner}, translating it to a
	 * record query.
	 *
	 */
	class AggregateQueryRunnerAdapter implements IAggregateQueryBuilder.IAggregateQueryRunner {

		/** Associated query. */
		private final AggregateQuery query;

		/** Operand map. */
		private final Map<String, Object> operands;

		/** View of the datastore on which this query is run. */
		private final IDatastoreView datastoreView;

		/** Associated metadata. */
		private final IDatastoreSchemaQueryMetadata queryMetadata;

		/** A map of dictionary for every group by field. */
		private final Map<String, IDictionary<Object>> groupByFieldDictionaries;

		/** A map of dictionary for every measure field. */
		private final Map<String, IDictionary<Object>> measureDictionaries;

		/**
		 * Maps each distinct non-native measure field expression to its prefixed alias; it is
		 * shared with the record query (as selected aliases) and the aggregator.
		 */
		private final Map<String, String> measureFieldExpressionToAliasMap = new HashMap<>();

		/**
		 * Defaults to a tracker without limits; the same supplier is passed to the aggregator and
		 * to the merging acceptor, so replacing it affects both.
		 */
		private Supplier<IRetrievalResultTracker> sizeTrackerSupplier = RetrievalResultTracker::withoutLimits;

		/**
		 * Constructor.
		 *
		 * @param query the query to adapt
		 * @param parameters the parameters of the query
		 */
		public AggregateQueryRunnerAdapter(final AggregateQuery query, final Map<String, Object> parameters) {
			this.query = query;
			this.operands = parameters;
			this.datastoreView = DatastoreAggregateQueryHelper.this.datastoreView;
			this.queryMetadata = DatastoreAggregateQueryHelper.this.queryMetadata;
			// The alias map must be filled before measureDictionaries is computed, because the
			// pairs built below look their keys up in it.
			final ISchemaDictionaryProvider fieldDictionaries =
					this.queryMetadata.getDictionaries();
			// Compute measure field aliases
			measureFieldExpressionsStream().forEach(fieldExpression ->
					this.measureFieldExpressionToAliasMap.put(fieldExpression, measureFieldExpressionToAlias(fieldExpression)));
			// Compute group by field dictionaries
			this.groupByFieldDictionaries = query.getGroupByFields()
					.stream()
					.collect(Collectors.toUnmodifiableMap(
							AliasedField::getAlias,
							groupByField -> {
								// The group-by path is resolved from the base table to a store
								// field, and every group-by field must have a dictionary or
								// construction throws a NullPointerException naming the field;
								// duplicate aliases make the collector throw.
								final StoreField targetField = SchemaHelper.resolve(
										this.queryMetadata.getMetadata(),
										new ReachableField(query.getBaseTable(), groupByField.getFieldPath()));
								return Objects.requireNonNull(
										fieldDictionaries.getDictionary(targetField),
										() -> "Point field " + groupByField + " does not have a dictionary");
							}));

			// Measures whose store field has no dictionary are dropped by the filter, so this map
			// holds only dictionary-backed measures, keyed by alias rather than expression.
			this.measureDictionaries = measureFieldExpressionsStream()
					.map(fieldExpression -> {
						final StoreField targetField = SchemaHelper.resolve(
								this.queryMetadata.getMetadata(),
								DeprecatedDatabaseApi.createReachableFieldFrom(query.getBaseTable(), fieldExpression));
						return new Pair<>(
								this.measureFieldExpressionToAliasMap.get(fieldExpression),
								fieldDictionaries.getDictionary(targetField));
					})
					.filter(entry -> entry.getValue() != null)
					.collect(Collectors.toUnmodifiableMap(
							Pair::getKey,
							Pair::getValue,
							(e1, e2) -> e1));
		}

		@Override
		public IAggregateQueryBuilder.IAggregateQueryRunner withSizeTracker(final Supplier<IRetrievalResultTracker> sizeTracker) {
			// Mutates this runner and returns it, so it must be called before withAcceptor, run or
			// withTimeout uses the supplier; the timeout wrapper reads this same field.
			this.sizeTrackerSupplier = sizeTracker;
			return this;
		}

		@Override
		public IAggregateQueryBuilder.IAggregateQueryRunnerWithTimeout withTimeout(final Duration timeout) {
			// The wrapper keeps a reference to this runner and reads its operands, tracker, record
			// query and aggregator when it runs.
			return new AggregateQueryRunnerAdapterWithTimeout(this, timeout);
		}

		/**
		 * Tags are ignored and the same runner is returned, so chaining still works.
		 */
		@Override
		public IAggregateQueryBuilder.IAggregateQueryRunner withQueryTags(final Map<String, String> tags) {
			// Query tags are not supported
			return this;
		}

		@Override
		public IAggregateQueryBuilder.IAggregateQueryRunnerWithAcceptor withAcceptor(final IPartitionedAggregateResultAcceptor resultAcceptor) {
			return new IAggregateQueryBuilder.IAggregateQueryRunnerWithAcceptor() {

				@Override
				public ICompletionSync run() {
					// Starts the work on a fresh completion sync and returns that sync; the caller
					// waits on it, as run below does with awaitCompletion.
					final CompletionSync sync = new CompletionSync();
					runAsync(sync);
					sync.compute();
					return sync;
				}

				// Compilation and aggregator creation run on the calling thread at each call, so
				// every run gets its own aggregator; only the submission runs inside the forked
				// task.
				@Override
				public void runAsync(final CountedCompleter<?> completer) {
					// Compile query
					final ICompiledQuery compiled = AQueryRunner.compile(queryMetadata, getRecordQuery());
					// Create aggregator
					final CursorAggregator aggregator = createRecordAggregator();
					// Convert partitioned acceptor
					final IPartitionedResultAcceptor queryAcceptor = aggregator.getQueryAcceptor(resultAcceptor);

					// A failure while submitting is passed to the completer instead of being
					// thrown, so it reaches whoever waits on that completer.
					final Consumer<CancellableCountedCompleter<?>> action = r -> {
						try {
							compiled.submit(completer, datastoreView, queryAcceptor, operands, true);
						} catch (final Exception e) {
							completer.completeExceptionally(e);
						}
					};
					final ForkJoinTask<?> task = CancellableCountedRunnable.running(completer, action);
					// Raising the pending count before forking keeps the completer from completing
					// while the forked task is still outstanding.
					completer.addToPendingCount(1);
					task.fork();
				}

			};
		}

		/**
		 * The merging acceptor gets the metadata as a method reference, so the metadata is built
		 * only when the acceptor asks for it; awaitCompletion blocks with no time bound before the
		 * merged result is read.
		 */
		@Override
		public IAggregateQueryResult run() {
			// Create acceptor
			final AggregateQueryResultMergerResultAcceptor acceptor =
					new AggregateQueryResultMergerResultAcceptor(this.sizeTrackerSupplier, this::getResultMetadata);
			withAcceptor(acceptor).run().awaitCompletion();
			return acceptor.getResult();
		}

		/**
		 * Keeps only non-native aggregations, flattens them to field names and removes duplicates;
		 * two aggregations over "price" yield a single "price" expression. Each call builds a new
		 * stream.
		 */
		private Stream<String> measureFieldExpressionsStream() {
			return this.query
					.getAggregations()
					.stream()
					.filter(Predicate.not(IAggregateStore::isNativeAggregation))
					.flatMap(element -> element.getFieldNames().stream())
					.distinct();
		}

		/**
		 * Applies the same filtering as measureFieldExpressionsStream, so every selected measure
		 * alias has an entry in the alias map.
		 */
		private IRecordQuery getRecordQuery() {
			final Stream<AliasedField> pointFields = query.getGroupByFields().stream();
			final Stream<AliasedField> measureFields = query.getAggregations()
					.stream()
					.filter(Predicate.not(IAggregateStore::isNativeAggregation))
					.flatMap(element -> element.getFieldNames().stream())
					.distinct()
					.map(fieldExpression -> AliasedField.create(
							this.measureFieldExpressionToAliasMap.get(fieldExpression),
							DeprecatedDatabaseApi.toPath(fieldExpression)));
			// Group-by fields come first, then measure fields, both under their aliases.
			final List<AliasedField> selectedFields = Stream.concat(pointFields, measureFields).toList();
			return new RecordQuery(
					query.getBaseTable(),
					query.getCondition(),
					List.copyOf(selectedFields),
					QueryManagerAdapter.DEFAULT_POLICY,
					0);
		}

		/**
		 * The aggregator receives both dictionary maps and the alias map, so it can match the
		 * selected aliases to group-by fields and measures.
		 */
		private CursorAggregator createRecordAggregator() {
			return new CursorAggregator(
					this.groupByFieldDictionaries,
					this.measureDictionaries,
					this.measureFieldExpressionToAliasMap,
					this.query.getAggregations(),
					this.query.getChunkSize(),
					this.sizeTrackerSupplier);
		}

		/**
		 * Pairs the aggregations with the group-by dictionaries and the coordinate format, which
		 * the merging acceptor uses to shape the final result.
		 */
		private AggregateQueryResultMetadata getResultMetadata() {
			return new AggregateQueryResultMetadata(
					this.query.getAggregations(),
					this.groupByFieldDictionaries,
					resolveCoordinates(query));
		}

		/**
		 * Coordinates come from the schema description, the base table and the group-by fields of
		 * the given query.
		 */
		private CoordinatesFormat resolveCoordinates(final AggregateQuery query) {
			return IDictionaryResolver.resolveCoordinates(
					this.queryMetadata.getMetadata().getDatastoreSchemaDescription(),
					query.getBaseTable(),
					query.getGroupByFields());
		}
	}

	/**
	 * Implements the {@link IAggregateQueryBuilder.IAggregateQueryRunner query runner} with timeout by calling the underlying
	 * {@link AggregateQueryRunnerAdapter}.
	 *
	 */
	@RequiredArgsConstructor
	static class AggregateQueryRunnerAdapterWithTimeout implements IAggregateQueryBuilder.IAggregateQueryRunnerWithTimeout {

		/** Underlying query runner. */
		private final AggregateQueryRunnerAdapter underlying;

		/** Timeout */
		protected final Duration timeout;

		/**
		 * Follows the same flow as the plain runner, using the underlying runner's state, with a
		 * scheduled timeout added.
		 */
		@Override
		public IAggregateQueryBuilder.IAggregateQueryRunnerWithAcceptor withAcceptor(final IPartitionedAggregateResultAcceptor resultAcceptor) {
			// Runs the query with a scheduled timeout
			return new IAggregateQueryBuilder.IAggregateQueryRunnerWithAcceptor() {
				@Override
				public ICompletionSync run() {
					final CompletionSync completer = new CompletionSync();
					runAsync(completer);
					completer.compute();
					return completer;
				}

				@Override
				public void runAsync(final CountedCompleter<?> completer) {
					// Compile query
					final ICompiledQuery compiled = AQueryRunner.compile(underlying.queryMetadata, underlying.getRecordQuery());
					// Create aggregator
					final CursorAggregator aggregator = underlying.createRecordAggregator();
					// Convert partitioned acceptor
					final IPartitionedResultAcceptor queryAcceptor = aggregator.getQueryAcceptor(resultAcceptor);

					// Catches Throwable here rather than Exception, so errors thrown during
					// submission also reach the completer.
					final Consumer<CancellableCountedCompleter<?>> action = r -> {
						try {
							compiled.submit(completer, underlying.datastoreView, queryAcceptor, underlying.operands, true);
						} catch (final Throwable t) {
							completer.completeExceptionally(t);
						}
					};
					// The timer is scheduled before forking and is null when the completer is not
					// cancellable.
					final ScheduledFuture<?> scheduledTimeout = scheduleTimeout(completer);
					final ForkJoinTask<?> task = CancellableCountedRunnable.running(completer, action);
					// A non-null timer proves the completer is a CancellableCountedCompleter, so
					// the cast holds; the interruption callback cancels the forked task when the
					// timer cancels the completer.
					if (scheduledTimeout != null) {
						((CancellableCountedCompleter<?>) completer)
								.getInterruptor()
								.registerCallbackOnInterruption(() -> task.cancel(true));
					}
					// Counted before the fork for the same reason as in the plain runner.
					completer.addToPendingCount(1);
					task.fork();
				}
			};
		}

		@Override
		public IAggregateQueryResult run() throws TimeoutException {
			// Create acceptor
			final AggregateQueryResultMergerResultAcceptor acceptor =
					new AggregateQueryResultMergerResultAcceptor(
							this.underlying.sizeTrackerSupplier,
							this.underlying::getResultMetadata);

			// The wait is bounded by the timeout in nanoseconds, so a completer the timer cannot
			// cancel still has this bound on how long the caller waits.
			try {
				withAcceptor(acceptor).run().awaitCompletion(this.timeout.toNanos(), TimeUnit.NANOSECONDS);
			} catch (final TimeoutException e) {
				// Replaces the exception with a new TimeoutException whose message names the query
				// and carries the original message.
				final String message = MessageUtil.formMessage(
						"Query timed out: {0}, with message: {1}",
						this.underlying.query,
						e.getMessage());
				throw new TimeoutException(message);
			}

			return acceptor.getResult();
		}

		/**
		 * @param completer The completer to cancel on timeout.
		 * @return The scheduled timeout, or null if the completer cannot be cancelled
		 */
		private ScheduledFuture<?> scheduleTimeout(final CountedCompleter<?> completer) {
			// A completer that cannot be cancelled gets no timer, so for it the timeout can only
			// come from a bounded wait such as the one in run.
			if (!(completer instanceof CancellableCountedCompleter)) {
				return null;
			}

			// Schedule a timeout task
			return VallarelPools.getSchedulerService().schedule(() -> {
				// Fires once after the full timeout and does nothing if the query has already
				// finished; otherwise it cancels the completer with a TimeoutException naming the
				// duration and the query.
				if (!completer.isDone()) {
					final String message = MessageUtil.formMessage(
							"Query timed out {0}: {1}",
							this.timeout.toString(),
							this.underlying.query);
					final CancellableCountedCompleter<?> cancellableCompleter = (CancellableCountedCompleter<?>) completer;
					cancellableCompleter.cancel(new TimeoutException(message));
				}
			}, this.timeout.toNanos(), TimeUnit.NANOSECONDS);
		}
	}
}
