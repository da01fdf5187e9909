/*
 * Describes repartitioning a store: it supplies the store internals and allocation settings, and
 * records each new partition version together with its parent store version, exposing them as
 * SubPartitionVersion values.
 */
package com.ixdaro.database.datastore.private_.structure.action;

import com.ixdaro.database.datastore.internal.IStoreVersion;
import com.ixdaro.database.datastore.private_.IStorePartitionVersion;
import com.ixdaro.database.datastore.private_.impl.StoreInternals;
import com.ixdaro.database.datastore.private_.structure.DatastoreVersionKeys;
import com.ixdaro.tech.chunks.api.IAllocationSettings;

import java.util.Collection;
import java.util.function.Supplier;

import lombok.Getter;

public interface IUpdatePartitioningAction extends IUpdateStoreAction {

	public Supplier<StoreInternals> getStoreInternals();

	public Supplier<IAllocationSettings[]> getAllocationSettings();

	public void recordPartitionVersion(IStorePartitionVersion partitionVersion, IStoreVersion parentVersion);

	public Collection<SubPartitionVersion> getPartitionVersions();

	/**
	 * Lombok generates getPartitionVersion, getParentVersion and getKey; none of the final fields
	 * can be reassigned after construction.
	 */
	@Getter
	public static class SubPartitionVersion {

		private final IStorePartitionVersion partitionVersion;

		private final IStoreVersion parentVersion;

		private final DatastoreVersionKeys.VersionPartitionKey key;

		public SubPartitionVersion(final IStorePartitionVersion partitionVersion, final IStoreVersion parentVersion) {
			this.partitionVersion = partitionVersion;
			this.parentVersion = parentVersion;
			// The key is derived once, from the partition id at construction, so a null
			// partitionVersion throws NullPointerException here.
			this.key = new DatastoreVersionKeys.VersionPartitionKey(partitionVersion.getPartitionId());
		}

	}

}
