package com.ixdaro.database.api.query;

/**
 * Receives the results of a query, one per partition.
 *
 * @param <T> the type of the result of one partition
 */
public interface IPartitionedGenericResultAcceptor<T> {

	/**
	 * Receives the result of one partition.
	 *
	 * @param partitionId the partition
	 * @param result the result of that partition
	 */
	void onResult(int partitionId, T result);

	/** Called once every partition has given its result. */
	void complete();

	/**
	 * Called when the query has failed.
	 *
	 * @param ex the cause of the failure
	 */
	void completeExceptionally(Throwable ex);
}
