package com.ixdaro.database.datastore.private_;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.IntFunction;

/**
 * Common methods to store versions and store transactions.
 * <p>
 * Provides a means to access an {@link IStorePartitionView} or its counterparts.
 */
public interface IDatastoreView {

	/**
	 * Returns the partitions associated with the given store.
	 *
	 * @param storeName the name of the store
	 * @return a list of partitions, each represented by an {@link IStorePartitionView} instance
	 */
	List<? extends IStorePartitionView> getPartitions(String storeName);

	/**
	 * Gets the partition given its store name and its partition id.
	 *
	 * @param storeName   the name of the partition's store
	 * @param partitionId the id of the targeted partition
	 * @return the partition
	 */
	IStorePartitionView getPartition(String storeName, int partitionId);

	/**
	 * Collects the partitions using the given parameters
	 *
	 * @param maxPartitionId    the highest partition id to fetch
	 * @param partitionAccessor the function accessing a partition given its id
	 * @param <T>               the type of partition this view holds
	 * @return the list of partitions, ordered by id
	 */
	static <T extends IStorePartitionView> List<T> collectPartitions(
			final int maxPartitionId,
			final IntFunction<T> partitionAccessor) {
		// Any negative maximum, such as -1 for a store with no partitions, gives an empty
		// immutable list.
		if (maxPartitionId < 0) {
			// No partition
			return Collections.emptyList();
		}

		// The capacity is only a sizing hint. The list holds at most maxPartitionId + 1 entries
		// and grows as needed.
		final List<T> partitions = new ArrayList<>(maxPartitionId);

		// The bound is inclusive and ids without a partition are skipped. With maxPartitionId = 2
		// and no partition 1, the result is [p0, p2], so a list index is not a partition id.
		for (int partitionId = 0; partitionId <= maxPartitionId; partitionId++) {
			final T partition = partitionAccessor.apply(partitionId);
			if (partition != null) {
				partitions.add(partition);
			}
		}
		return partitions;
	}

}
