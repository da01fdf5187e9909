package com.ixdaro.database.datastore.private_.plan;

import java.util.Collection;

/**
 * The content of a transaction.
 *
 *
 */
public interface ITransactionContent {

	/**
	 * Returns the ids of the partitions affected by this transaction.
	 *
	 * @return the IDs of the corresponding partitions.
	 */
	Collection<Integer> getAvailablePartitionIds();

	/**
	 * Returns the content of the given partition, or {@code null} if this partition is not part of the transaction.
	 *
	 * @param partitionId The id of the partition for which the content has to be returned
	 * @return The content of the given partition, or {@code null} if this partition is not part of the transaction.
	 */
	IPartitionTransactionContent getPartitionContent(int partitionId);

	/**
	 * Gets the selection ID of the transaction operation responsible for this event.
	 *
	 * @return The selection ID of the transaction operation responsible for this event.
	 */
	int getSelectionId();

}
