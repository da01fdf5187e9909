package com.ixdaro.database.datastore.private_;

import com.ixdaro.database.datastore.private_.pool.IPartitionThreadPoolFactory;
import com.ixdaro.tech.chunks.internal.memory.ICompressible;

import java.util.List;

/**
 * Static part of a store shared among all versions.
 *
 * @see IStoreTransaction
 * @see IStoreVersion
 */
public interface IStoreBase extends ICompressible {

	/**
	 * @return the {@link IPartitionThreadPoolFactory} associated to this store
	 */
	IPartitionThreadPoolFactory getPoolFactory();

	/**
	 *
	 * @return the trigger for updateWhere at commit time
	 */
	List<IUpdateWhereInfo> getCommitTimeUpdateWhereTriggers();

	/**
	 *
	 * @return the trigger for updateWhere operated just before insertion
	 */
	List<IInsertionTimeUpdateWhereInfo> getInsertionTimeUpdateWhereTriggers();
}
