package com.ixdaro.database.datastore.private_;

/**
 * Factory that creates content for a partition of a store.
 *
 * @param <T> the type of the content created
 */
public interface IPartitionContentFactory<T> {

	/**
	 * Creates a content.
	 * 
	 * @param partitionId the identifier of the partition
	 * @return the created content
	 */
	T create(final int partitionId);
	
}
