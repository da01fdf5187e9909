package com.ixdaro.database.api.query;

/**
 * Receives the result of a query run asynchronously.
 *
 * @param <T> the type of the result
 */
public interface IAsyncResultAcceptor<T> {

	/**
	 * Receives the result.
	 *
	 * @param result the result
	 */
	void onResult(T result);

	/** Called once the query has completed. */
	void complete();

	/**
	 * Called when the query has failed.
	 *
	 * @param ex the cause of the failure
	 */
	void completeExceptionally(Throwable ex);
}
