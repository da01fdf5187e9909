package com.ixdaro.database.datastore.private_;

import com.ixdaro.database.datastore.internal.IStoreVersion;
import com.ixdaro.database.datastore.private_.impl.UpdateWhereInfo;
import com.ixdaro.database.datastore.private_.query.ICompiledQuery;
import com.ixdaro.database.datastore.private_.reference.IMultiVersionConcreteReference;
import com.ixdaro.tech.core.api.util.IPair;
import com.ixdaro.tech.mvcc.internal.IAsyncTransaction;
import com.ixdaro.tech.records.api.IRecordBlock;
import com.ixdaro.tech.records.api.IRecordReader;

import gnu.trove.TIntCollection;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.TIntObjectMap;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.locks.Lock;

/**
 * Set of objects used to apply a transaction on a store.
 *
 */
public interface IStoreTransaction extends IAsyncTransaction, IStore<IStorePartitionTransaction> {

	/**
	 * This may differ from getMaxPartitionId, because it covers only the partitions this
	 * transaction involves.
	 */
	int getMaxPartitionIdInTransaction();

	Collection<IMultiVersionConcreteReference> getIncomingReferences();

	void flushStore(CountedCompleter<?> completer);

	/**
	 * The submit methods match the ADD, REMOVE, REMOVE_WHERE, UPDATE_WHERE and REVERT_TO_VERSION
	 * work types.
	 */
	void submitRecord(IRecordReader item);

	/**
	 * Insertion-time updateWhere triggers from the store base run on the block first; only then
	 * are its records submitted.
	 */
	void applyInsertionTimeTriggersThenSubmit(IRecordBlock<? extends IRecordReader> recordBlock);

	/**
	 * Returns a boolean where submitRecord returns nothing, so callers must check it.
	 */
	boolean submitRecordNonBlocking(IRecordReader item);

	void submitDeletion(IRecordReader item);

	void submitDeleteWhere(ICompiledQuery cursor);

	void submitUpdateWhere(UpdateWhereInfo updateWhereInfo);

	void submitRevertToVersion(IStoreVersion version);

	/**
	 * Drop the specified partitions of this store.
	 *
	 * @param partitionIds
	 * @param partitionIdToVersion
	 */
	void dropPartitions(TIntCollection partitionIds, TIntIntMap partitionIdToVersion);

	/**
	 * One lock shared across partitions for partition-level changes such as dropping.
	 */
	Lock getPartitionLock();

	/**
	 * Keyed by partition id; each value pairs a list of int arrays with the dropped multi-version
	 * partition.
	 */
	TIntObjectMap<IPair<List<int[]>, IMultiVersionStorePartition>> getDroppedPartitions();

	IMultiVersionStorePartition getMultiVersionPartition(int partitionId);

	/**
	 * Drops a single partition and returns information about the drop, whereas dropPartitions
	 * returns nothing.
	 */
	IDroppedPartitionInformation dropPartition(IMultiVersionStorePartition partition);

	/**
	 * Returns the version of the given partition without creating a transaction on it.
	 *
	 * @param partitionId ID of the partition to read in the version
	 *
	 * @return the version of the partition, <code>null</code> if no partition is found
	 */
	IStorePartitionVersion getPartitionWithoutCreatingTransaction(int partitionId);
}
