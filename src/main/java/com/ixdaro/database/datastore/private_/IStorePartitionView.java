package com.ixdaro.database.datastore.private_;

import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.private_.index.ISecondaryRecordIndex;
import com.ixdaro.database.datastore.private_.index.IUniqueRecordIndex;
import com.ixdaro.database.datastore.private_.reference.IConcreteReference;
import com.ixdaro.tech.chunks.internal.pool.IMixedWorkloadPool;

import java.util.concurrent.ForkJoinTask;

public interface IStorePartitionView {
	IStoreMetadata getStoreMetadata();

	/**
	 * @return the partition id link to this partition view
	 */
	int getPartitionId();

	IMixedWorkloadPool getMixedWorkloadPool();

	/**
	 * Tasks run on this partition's side, alongside the mixed workload pool it exposes.
	 */
	void submitTask(ForkJoinTask<?> task);

	/**
	 * Narrowed to IRecordSetTransaction in transactions and to IRecordSetVersion in versions.
	 */
	IRecordSetView getRecords();

	/**
	 * getReferenceCount counts both dictionarized and non-dictionarized references.
	 */
	IConcreteReference getConcreteReference(int referenceId);

	/**
	 * Return the number of reference owned by this partition, dictionarized or not
	 *
	 * @return
	 * 		the number of reference existing on this partition
	 */
	int getReferenceCount();

	IUniqueRecordIndex[] getUniqueIndexes();

	ISecondaryRecordIndex[] getSecondaryIndexes();
}
