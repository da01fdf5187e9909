/*
 * Adapts list query runners into distinct query runners: a list query is run with dictionarized
 * values, and its cursor is turned into a distinct cursor using one dictionary per selected field.
 * Ad hoc record queries and compiled prepared queries each build that dictionary list and wrap a
 * list runner adapter, and the timeout and acceptor variants carry the same dictionaries along.
 * For partitioned runs, a merging acceptor gathers each partition's cursor. When the list run
 * calls complete, it merges them and applies distinctness to the merged result before handing one
 * cursor to the caller's acceptor.
 */
package com.ixdaro.database.datastore.private_.query.impl;

import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.IAsyncResultAcceptor;
import com.ixdaro.database.api.query.IDistinctQueryBuilder;
import com.ixdaro.database.api.query.IListQueryBuilder;
import com.ixdaro.database.api.query.IPartitionedResultAcceptor;
import com.ixdaro.database.api.query.IPreparedDistinctQuery;
import com.ixdaro.database.api.query.IQueryResultFormat;
import com.ixdaro.database.datastore.private_.query.ICompiledQuery;
import com.ixdaro.database.datastore.private_.query.IQueryRunner;
import com.ixdaro.database.datastore.private_.query.IRecordQuery;
import com.ixdaro.database.internal.ObservabilityUtil;
import com.ixdaro.database.internal.query.DistinctCursorUtil;
import com.ixdaro.database.internal.query.IInternalQueryRunner;
import com.ixdaro.tech.concurrency.api.ICompletionSync;
import com.ixdaro.tech.core.internal.collections.impl.StreamUtil;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;
import com.ixdaro.tech.records.api.ICursor;
import com.ixdaro.tech.records.internal.cursor.EmptyResultCursor;
import com.ixdaro.tech.records.internal.cursor.MergeCursor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.AllArgsConstructor;

/**
 * Utilities for datastore distinct queries.
 */
public class DatastoreDistinctQueryRunner {

	private DatastoreDistinctQueryRunner() {}

	static IDistinctQueryBuilder.IDistinctQueryRunner toQueryRunner(
			final IQueryRunner queryRunner,
			final IRecordQuery query,
			final IDictionaryProvider dictionaryProvider) {
		// One dictionary is looked up per selected field index, in the order the indexes are
		// streamed, so the list follows the selected fields' order.
		final List<IDictionary<?>> dictionaries =
				StreamUtil.ofIndexes(query.getSelectedFields())
						.mapToObj(dictionaryProvider::getDictionary)
						.collect(Collectors.toList());
		// The list runner is switched to dictionarized values because the distinct conversion
		// works on them together with these dictionaries.
		return new DistinctQueryRunnerAdapter(
				new DatastoreListQueryRunnerLegacy.ListQueryRunnerAdapter(
								queryRunner.forQuery(query))
						.withDictionarizedValues(),
				query,
				dictionaries);
	}

	static IDistinctQueryBuilder.INeedValues<IDistinctQueryBuilder.IDistinctQueryRunner>
			toPreparedQueryRunner(
					final IQueryRunner queryRunner, final IPreparedDistinctQuery query) {
		final ICompiledQuery internalQuery = IInternalQueryRunner.cast(query, ICompiledQuery.class);
		final IQueryResultFormat resultFormat = internalQuery.getQueryResultFormat();
		// Dictionaries come from the compiled result format, not a provider: one entry per field
		// of the dictionarized record format, looked up by field name. A field with no dictionary
		// keeps a null entry, so list positions still match field indexes.
		final List<IDictionary<?>> dictionaries =
				IntStream.range(0, resultFormat.getDictionarizedRecordFormat().getFieldCount())
						.mapToObj(
								i -> {
									final String fieldName =
											resultFormat.getDictionarizedRecordFormat().getFieldName(i);
									return resultFormat.getDictionary(fieldName).orElseGet(() -> null);
								})
						.collect(Collectors.toList());

		return new CompiledDistinctQueryRunnerAdapter(
				new DatastoreListQueryRunnerLegacy.CompiledListQueryRunnerAdapter(
						queryRunner, internalQuery),
				internalQuery.getOriginatingQuery(),
				dictionaries);
	}

	/**
	 * Base table, condition, fields and limit are carried over; the policy is always the default
	 * one.
	 */
	static IRecordQuery toRecordQuery(final DistinctQuery query) {
		return new RecordQuery(
				query.getBaseTable(),
				query.getCondition(),
				query.getFields(),
				QueryManagerAdapter.DEFAULT_POLICY,
				query.getLimit());
	}

	@AllArgsConstructor
	private static class DistinctQueryRunnerAdapter
			implements IDistinctQueryBuilder.IDistinctQueryRunner {

		private final IListQueryBuilder.IListQueryRunner listQueryRunner;

		private final IRecordQuery recordQuery;

		private final List<IDictionary<?>> dictionaries;

		@Override
		public IDistinctQueryBuilder.IDistinctQueryRunnerWithTimeout withTimeout(
				final Duration duration) {
			// The timeout variant keeps the dictionaries but not the record query, so its own run
			// sends no distinct metrics.
			return new DistinctQueryRunnerWithTimeoutAdapter(
					this.listQueryRunner.withTimeout(duration), this.dictionaries);
		}

		@Override
		public ICursor run() {
			final long start = System.nanoTime();
			// The list cursor is closed when this block exits, after the distinct cursor has been
			// built from it and before that cursor is returned.
			try (final ICursor cursor = this.listQueryRunner.run()) {
				final ICursor distinctCursor =
						DistinctCursorUtil.toDistinctRecordCursor(cursor, this.dictionaries);
				ObservabilityUtil.sendQueryMetrics(
						start, true, "distinct", this.recordQuery.getStoreName());
				return distinctCursor;
			} catch (final Exception ex) {
				// Any exception from the list run or the conversion is reported as a failed
				// distinct query and then rethrown unchanged.
				ObservabilityUtil.sendQueryMetrics(
						start, false, "distinct", this.recordQuery.getStoreName());
				throw ex;
			}
		}

		@Override
		public ICursor runCurrentThread() {
			// Same conversion as run, but on the calling thread and without sending metrics.
			try (final ICursor cursor = this.listQueryRunner.runCurrentThread()) {
				return DistinctCursorUtil.toDistinctRecordCursor(cursor, this.dictionaries);
			}
		}

		@Override
		public IDistinctQueryBuilder.IDistinctQueryBuilderWithAcceptor withAcceptor(
				final IAsyncResultAcceptor<ICursor> acceptor) {
			// Partition results go to the merging acceptor instead of the caller's, so the caller
			// receives one distinct cursor when the list run calls complete.
			final CursorMergerAcceptor mergerAcceptor = new CursorMergerAcceptor(acceptor, dictionaries);
			final IListQueryBuilder.IListQueryBuilderWithAcceptor listQueryRunnerWithAcceptor =
					this.listQueryRunner.withAcceptor(mergerAcceptor);
			return new DistinctQueryRunnerWithAcceptor(listQueryRunnerWithAcceptor);
		}
	}

	@AllArgsConstructor
	private static class DistinctQueryRunnerWithAcceptor
			implements IDistinctQueryBuilder.IDistinctQueryBuilderWithAcceptor {

		private final IListQueryBuilder.IListQueryBuilderWithAcceptor listQueryRunner;

		@Override
		public ICompletionSync run() {
			// Pure delegation: distinctness comes from the merging acceptor already attached to
			// the wrapped list runner.
			return this.listQueryRunner.run();
		}

		@Override
		public void runAsync(final CountedCompleter<?> handleToNotify) {
			this.listQueryRunner.runAsync(handleToNotify);
		}
	}

	@AllArgsConstructor
	static class DistinctQueryRunnerWithTimeoutAdapter
			implements IDistinctQueryBuilder.IDistinctQueryRunnerWithTimeout {

		private final IListQueryBuilder.IListQueryRunnerWithTimeout listQueryRunner;

		private final List<IDictionary<?>> dictionaries;

		@Override
		public ICursor run() throws TimeoutException {
			try (final ICursor cursor = this.listQueryRunner.run()) {
				return DistinctCursorUtil.toDistinctRecordCursor(cursor, this.dictionaries);
			} catch (Exception e) {
				throw e;
			}
		}

		@Override
		public IDistinctQueryBuilder.IDistinctQueryBuilderWithAcceptor withAcceptor(
				final IAsyncResultAcceptor<ICursor> acceptor) {
			final CursorMergerAcceptor mergerAcceptor = new CursorMergerAcceptor(acceptor, dictionaries);
			final IListQueryBuilder.IListQueryBuilderWithAcceptor listQueryRunnerWithAcceptor =
					this.listQueryRunner.withAcceptor(mergerAcceptor);
			return new DistinctQueryRunnerWithAcceptor(listQueryRunnerWithAcceptor);
		}
	}

	@AllArgsConstructor
	static class CompiledDistinctQueryRunnerAdapter
			implements IDistinctQueryBuilder.INeedValues<IDistinctQueryBuilder.IDistinctQueryRunner> {

		/**
		 * Unparameterized builder of the compiled list query; each withoutParameters or
		 * withParameters call yields a new runner adapter that shares the record query and
		 * dictionaries.
		 */
		private final IListQueryBuilder.INeedValues<IListQueryBuilder.IListQueryRunner> listQueryBuilder;

		private final IRecordQuery recordQuery;

		private final List<IDictionary<?>> dictionaries;

		@Override
		public IDistinctQueryBuilder.IDistinctQueryRunner withoutParameters() {
			return new DistinctQueryRunnerAdapter(
					this.listQueryBuilder.withoutParameters().withDictionarizedValues(),
					this.recordQuery,
					this.dictionaries);
		}

		@Override
		public IDistinctQueryBuilder.IDistinctQueryRunner withParameters(
				final Map<String, Object> parameters) {
			return new DistinctQueryRunnerAdapter(
					this.listQueryBuilder.withParameters(parameters).withDictionarizedValues(),
					this.recordQuery,
					this.dictionaries);
		}
	}

	/**
	 * {@link IPartitionedResultAcceptor} that will wait for all the partitions to be finished to merge
	 * them and pass the {@link ICursor} to the actual acceptor.
	 */
	@AllArgsConstructor
	static class CursorMergerAcceptor implements IPartitionedResultAcceptor {

		/** Thread safe list to store the cursors. */
		private final List<ICursor> cursors = Collections.synchronizedList(new ArrayList<>());

		/**
		 * Receives the single merged cursor from complete, or the failure from
		 * completeExceptionally.
		 */
		private final IAsyncResultAcceptor<ICursor> distinctAcceptor;

		private final List<IDictionary<?>> dictionaries;

		@Override
		public void onResult(final int partitionId, final ICursor result) {
			// Partitions with no rows are dropped, so when every partition is empty, complete
			// merges an empty array.
			if (result instanceof EmptyResultCursor) {
				// Empty cursors are not merged.
				return;
			}
			this.cursors.add(result);
		}

		@Override
		public void complete() {
			// Both the merged cursor and its distinct view are closed once onResult returns, so
			// the acceptor has to consume the cursor inside that call. Distinctness is applied
			// after merging, so a value returned by both partition 0 and partition 3 appears once.
			try (final ICursor merged = new MergeCursor(this.cursors.toArray(new ICursor[0]));
					final ICursor cursor =
							DistinctCursorUtil.toDistinctRecordCursor(merged, this.dictionaries)) {
				this.distinctAcceptor.onResult(cursor);
			}
		}

		@Override
		public void completeExceptionally(final Throwable ex) {
			// Cursors collected so far are neither merged nor passed on; they are closed.
			synchronized (this.cursors) {
				// Iterating a synchronized list requires holding its lock, which the enclosing
				// block takes; this also keeps partitions from adding cursors during the closing
				// loop.
				for (final ICursor cursor : this.cursors) {
					cursor.close();
				}
				this.cursors.clear();
			}
			// The caller's acceptor is notified only after the collected partial cursors have been
			// closed.
			this.distinctAcceptor.completeExceptionally(ex);
		}
	}
}
