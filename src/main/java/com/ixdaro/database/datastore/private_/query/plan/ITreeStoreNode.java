package com.ixdaro.database.datastore.private_.query.plan;

/**
 * {@link IPartitioning#id Partition} node of an {@link IQueryStoreTree}.
 */
public interface ITreeStoreNode {
	/**
	 * @return id of the partition the node corresponds to
	 */
	int id();
}
