package com.ixdaro.database.datastore.private_.transaction;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.selection.ISelection;
import com.ixdaro.database.datastore.api.transaction.DatastoreTransactionException;
import com.ixdaro.database.datastore.api.transaction.ITransactionListener;
import com.ixdaro.database.datastore.api.transaction.ITransactionManager;
import com.ixdaro.database.datastore.internal.IMultiVersionDatastoreSchema;
import com.ixdaro.database.datastore.private_.IDatastoreSchemaVersion;
import com.ixdaro.database.datastore.private_.query.ICompiledQuery;
import com.ixdaro.database.datastore.private_.transaction.impl.DatastoreSchemaTransactionInformation;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.records.api.IRecordBlock;
import com.ixdaro.tech.records.api.IRecordReader;

import gnu.trove.map.TIntIntMap;

/**
 * Store-level operations and the transaction lifecycle of a datastore schema. Stores are addressed
 * by integer id, the same id StoreLocking uses as an index into its lock array.
 */
public interface IDatastoreSchemaTransactionManager {

	/**
	 * @return the datastore schema that may be modified / read only depending on the type of this
	 * {@link IDatastoreSchemaTransactionManager}
	 */
	IMultiVersionDatastoreSchema getDatastoreSchema();

	/**
	 * Records arrive as a whole block of readers, unlike removeRecord, which takes a single
	 * reader. The environmentCheck flag is passed along with each block.
	 */
	void addRecords(
			int storeId,
			IRecordBlock<? extends IRecordReader> records,
			boolean environmentCheck);

	void removeRecord(
			int storeId,
			IRecordReader reader);

	/**
	 * Removes the tuples matching the passed query from the specified store.
	 *
	 * @param storeId the id of the store
	 * @param condition the compiled query that must be matched for removal
	 */
	void deleteWhere(
			int storeId,
			final ICompiledQuery condition);

	/**
	 * Drop the given partitions of the given store and their associated chunks and sub-levels.
	 *
	 * @param storeId the store to apply the drop of partitions on
	 * @param partitionToLevelSubLevels map a partition id to the level of the partition and the level of its chunks
	 */
	void dropPartitions(int storeId, TIntIntMap partitionToLevelSubLevels);

	/**
	 * Updates over the specified store the records matching the passed {@link
	 * ICompiledQuery}, using the passed {@link ITransactionManager.IUpdateWhereProcedure}.
	 *
	 * @param storeId the id of the store
	 * @param condition the query
	 * @param updateProcedure the update procedure
	 * @param fieldsToMaterialize the fields to materialize from the store for the update
	 *          procedure.
	 */
	void updateWhere(
			int storeId,
			final ICompiledQuery condition,
			ITransactionManager.IUpdateWhereProcedure updateProcedure,
			int[] fieldsToMaterialize);

	/**
	 * Registers an update where trigger that will be executed when updating the store.
	 *
	 * @param uwTriggerName the name of the trigger, used as key.
	 * @param storeId the storeId of the trigger.
	 * @param selection the selection to filter the fields that can be modified by the trigger.
	 * @param condition the condition of the trigger.
	 * @param updateProcedure the procedure of the trigger.
	 * @throws DatastoreTransactionException
	 */
	void registerCommitTimeUpdateWhereTrigger(
			String uwTriggerName,
			int storeId,
			final ISelection selection,
			final ICondition condition,
			ITransactionManager.IUpdateWhereProcedure updateProcedure)
	throws DatastoreTransactionException;

	/**
	 * Registers an update where trigger that will be executed every time a record is added
	 * to the store.
	 *
	 * @param uwTriggerName the name of the trigger, used as key.
	 * @param storeId the storeId of the trigger.
	 * @param selection the selection to filter the fields that can be modified by the trigger.
	 * @param condition the condition of the trigger.
	 * @param updateProcedure the procedure of the trigger.
	 * @throws DatastoreTransactionException
	 */
	void registerInsertionTimeUpdateWhereTrigger(
			String uwTriggerName,
			int storeId,
			final ISelection selection,
			final ICondition condition,
			ITransactionManager.IUpdateWhereProcedure updateProcedure)
	throws DatastoreTransactionException;

	/**
	 * Triggers are registered under uwTriggerName but removed by the pair of store id and
	 * updateWhereTriggerId.
	 */
	void unregisterUpdateWhereTrigger(
			int storeId,
			String updateWhereTriggerId,
			boolean lockStore)
	throws DatastoreTransactionException;

	void revertToVersion(IDatastoreSchemaVersion version);

	//============= Transaction section ==================

	void startTransaction(
			long transactionId,
			int[] updatedStoreIds,
			int[] committedStoreIds,
			int[] lockedStoreIds);

	/**
	 * Prepares the commit of a transaction.
	 *
	 * @param id the transaction id to be prepare committed.
	 * @param transactionInformation the transaction information to commit
	 */
	void prepareCommitTransaction(
			long id,
			DatastoreSchemaTransactionInformation transactionInformation)
	throws DatastoreTransactionException;

	/**
	 * Commit a transaction.
	 *
	 * @param transactionId the id of the transaction to commit
	 * @param transactionInformation the transaction information to commit
	 * @param epoch the new epoch to apply.
	 */
	void commitTransaction(
			long transactionId,
			DatastoreSchemaTransactionInformation transactionInformation,
			final IEpoch epoch)
	throws DatastoreTransactionException;

	/**
	 * Rollback needs only the transaction id, while commit also takes the transaction information
	 * and an epoch.
	 */
	void rollbackTransaction(long transactionId);

	long createTransactionId();

	/**
	 * Each store has its own transaction id, advanced by incrementStoreTransactionId. It is
	 * separate from the ids handed out by createTransactionId.
	 */
	long getStoreTransactionId(int storeId);

	void incrementStoreTransactionId(int storeId);

	/**
	 * Listeners receive the committed store ids together with the epoch of the commit.
	 */
	void fireTransactionCommitted(
			final int[] storeIds,
			final long transactionId,
			final IEpoch epoch);

	/**
	 * Unlike the commit notification, a rollback notification carries no epoch.
	 */
	void fireTransactionRolledBack(
			final int[] impactedStoreIds,
			final long transactionId);

	/**
	 * Ending is a step of its own, separate from commit and rollback, and is keyed by the same
	 * transaction id.
	 */
	void endTransaction(long transactionId);

	void addTransactionListener(ITransactionListener listener);

	/**
	 * Callers removing a listener must handle the declared IllegalArgumentException.
	 */
	void removeTransactionListener(ITransactionListener listener) throws IllegalArgumentException;
}
