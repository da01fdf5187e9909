package com.ixdaro.database.internal.query;

import com.ixdaro.database.internal.query.resolution.IResolvedSelectionField;
import com.ixdaro.database.internal.query.resolution.IResultModel;
import com.ixdaro.tech.concurrency.api.ICompletionSync;
import com.ixdaro.tech.concurrency.internal.impl.CompletionSync;
import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountedCompleter;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Helpers shared by the runners of queries on external databases.
 */
public final class DatabaseQueryUtil {

	/** The longest time a query may take; also the timeout of a query given none. */
	public static final Duration MAX_QUERY_TIMEOUT = Duration.ofDays(1);

	private DatabaseQueryUtil() {}

	/**
	 * Builds the task of a query under a new completion handle, submits it, and waits until it has
	 * completed.
	 *
	 * @param taskFactory builds the task, given its parent
	 * @param submitter submits the task to its pool
	 * @param <T> the task
	 * @return the completed handle
	 */
	public static <T> ICompletionSync runQueryInThreadAndBlock(
			final Function<CountedCompleter<?>, T> taskFactory,
			final Consumer<? super T> submitter) {
		final CompletionSync sync = new CompletionSync();
		final T task = taskFactory.apply(sync);
		// The handle completes once the task has completed and this thread has released it,
		// whichever happens last.
		sync.addToPendingCount(1);
		submitter.accept(task);
		sync.tryComplete();
		sync.awaitCompletion();
		return sync;
	}

	/**
	 * @param timeout the timeout of a query, or {@code null}
	 * @return the timeout, bounded by {@link #MAX_QUERY_TIMEOUT}; that bound when none or a
	 *     non-positive one is given
	 */
	public static Duration getSafeTimeout(final Duration timeout) {
		if (timeout == null || timeout.isNegative() || timeout.isZero() || timeout.compareTo(MAX_QUERY_TIMEOUT) > 0) {
			return MAX_QUERY_TIMEOUT;
		}
		return timeout;
	}

	/**
	 * @param timeout the timeout that was exceeded
	 * @param query the query
	 * @param queryId the id the database gave the query
	 * @return the message of the timeout exception
	 */
	public static String getQueryTimeoutMessage(final Duration timeout, final Object query, final String queryId) {
		return "The query " + queryId + " did not complete within " + getSafeTimeout(timeout) + ": " + query;
	}

	/**
	 * @param resultModel the shape of a result
	 * @return the dictionaries of its fields, by field index
	 */
	public static IDictionaryProvider buildDictionaryProvider(final IResultModel<?, ?> resultModel) {
		final List<? extends IResolvedSelectionField> fields = resultModel.getSelectionFields();
		return index -> index < fields.size() ? fields.get(index).getDictionary() : null;
	}
}
