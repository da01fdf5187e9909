package com.ixdaro.database.datastore.private_;

import com.ixdaro.database.datastore.private_.impl.StorePartitionUpdateWhereUnit;
import com.ixdaro.database.datastore.private_.index.ISecondaryRecordIndexTransaction;
import com.ixdaro.database.datastore.private_.index.IUniqueRecordIndexTransaction;
import com.ixdaro.database.datastore.private_.plan.IStorePartitionUpdate;
import com.ixdaro.database.datastore.private_.query.ICompiledQuery;
import com.ixdaro.database.datastore.private_.reference.IConcreteReferenceTransaction;
import com.ixdaro.tech.mvcc.internal.ITransaction;
import com.ixdaro.tech.records.api.ICursor;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.concurrent.CountedCompleter;

/**
 * Set of objects that can apply a transaction on a store 'shard', or partition.
 * <p>
 * An observer's point of view and thus, in a sense, an instance of this interface is the private and
 * mutable state of a {@link IStorePartition} in the world of a transaction. It is thus limited like
 * a {@link IStoreTransaction} as it can only mutate as of a single active version, or transaction
 * thread, at the same time. In another sense, that can change depending on the context, this
 * snapshot also plays the role of a transaction.
 *
 */
public interface IStorePartitionTransaction extends IStorePartitionView, ITransaction {

	IDatastoreTransactionContext getContext();

	/**
	 * Unlike flushPartitionAndAwait, this does not wait. The completer lets the caller track when
	 * the flush ends, and the boolean result must be checked.
	 */
	boolean flushPartitionNonBlocking(CountedCompleter<?> completer);

	void flushPartitionAndAwait();

	IStorePartitionUpdate getImpact();

	/**
	 * These overrides narrow the view types to transactional ones, so the records, references and
	 * indexes can be written without casts.
	 */
	@Override
	IRecordSetTransaction getRecords();

	@Override
	IConcreteReferenceTransaction getConcreteReference(int referenceIndex);

	@Override
	IUniqueRecordIndexTransaction[] getUniqueIndexes();

	@Override
	ISecondaryRecordIndexTransaction[] getSecondaryIndexes();

	/**
	 * The submit methods enqueue work for the partition; addRecord, deleteRecord, deleteWhere and
	 * updateWhere apply changes locally and record them in the given impact.
	 */
	void submitRecord(IRecordReader item);

	/**
	 * Returns a boolean where submitRecord returns nothing, so callers must check it.
	 */
	boolean submitRecordNonBlocking(IRecordReader item);

	void submitDeletion(IRecordReader item);

	void submitDeleteWhere(ICompiledQuery query);

	void submitUpdateWhere(StorePartitionUpdateWhereUnit.UpdateWhereExecutionInfo whereUnit);

	void submitRevertToVersion(IStorePartitionVersion version);

	/**
	 * Applies the addition of a record locally.
	 *
	 * @param record
	 * @param storePartitionImpactT
	 */
	void addRecord(IRecordReader record, IStorePartitionUpdate storePartitionImpactT);

	/**
	 * Applies the deletion of all the given records locally.
	 *
	 * @param record
	 * @param storePartitionImpactT Impact
	 */
	void deleteRecord(IRecordReader record, IStorePartitionUpdate storePartitionImpactT);

	/**
	 * Applies the deletion of all the given records locally.
	 *
	 * @param rowInStore            Row at which the given {@code record} was added
	 * @param record
	 * @param storePartitionImpactT Impact
	 */
	void deleteRecord(int rowInStore, IRecordReader record, IStorePartitionUpdate storePartitionImpactT);

	/**
	 * Applies the deletion of all the given records locally.
	 *
	 * @param rows
	 * @param storePartitionImpactT Impact
	 */
	void deleteWhere(ICursor rows, IStorePartitionUpdate storePartitionImpactT);

	/**
	 * Like the other local operations, it records its effect in the given impact rather than in
	 * getImpact().
	 */
	void updateWhere(StorePartitionUpdateWhereUnit.UpdateWhereExecutionInfo updateWhereInfoToApply, IStorePartitionUpdate storePartitionImpactT);

	/**
	 * Either INITIAL, for the transaction that first fills the store, or INCREMENTAL, for any
	 * later one.
	 */
	TransactionType getType();

	boolean isPartitionEmpty();

}
