package com.ixdaro.database.datastore.internal;

import com.ixdaro.database.datastore.private_.IStore;
import com.ixdaro.database.datastore.private_.IStorePartitionVersion;
import com.ixdaro.tech.mvcc.api.IVersion;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

/**
 * Represents a version of a store of a datastore.
 *
 */
public interface IStoreVersion extends IStore<IStorePartitionVersion>, IVersion, IInternalMemoryMonitored {

	/**
	 * Returns the maximum size of the store.
	 *
	 * @return maximum size of the store
	 */
	long getMaxSize();
}
