package com.ixdaro.database.datastore.internal;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.api.selection.ISelection;
import com.ixdaro.database.datastore.api.transaction.DatastoreTransactionException;
import com.ixdaro.database.datastore.api.transaction.ITransactionManager;
import com.ixdaro.database.datastore.internal.dictionary.ISchemaDictionaryProvider;
import com.ixdaro.database.datastore.internal.reference.IReferenceMetadata;
import com.ixdaro.database.datastore.private_.IDatastoreSchemaVersion;
import com.ixdaro.database.datastore.private_.IDictionaryManager;
import com.ixdaro.database.datastore.private_.IInternalDatastoreSchemaVersion;
import com.ixdaro.database.datastore.private_.IMultiVersionStore;
import com.ixdaro.database.datastore.private_.ISelectionManager;
import com.ixdaro.database.datastore.private_.query.ICompiledQuery;
import com.ixdaro.tech.core.internal.graph.IDirectedMultiGraph;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.IHeadInfo;
import com.ixdaro.tech.mvcc.api.IVersionHistory;
import com.ixdaro.tech.mvcc.api.exceptions.UnknownBranchException;
import com.ixdaro.tech.mvcc.api.exceptions.UnknownEpochException;
import com.ixdaro.tech.mvcc.internal.IAdvancedEpochManager;
import com.ixdaro.tech.mvcc.internal.ICompressibleMultiVersion;
import com.ixdaro.tech.mvcc.internal.IEpochCreator;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The top-level entity handling a datastore's content and structure.
 */
public interface IMultiVersionDatastoreSchema extends ICompressibleMultiVersion, ISelectionManager {

	/** The identifier for the datastore. */
	String IDENTIFIER = "Datastore schema";

	/**
	 * Returns the schema database id.
	 *
	 * @return id of the schema
	 */
	DatabaseId getId();

	/**
	 * Returns a Store from its id.
	 *
	 * @param storeId the id of the store.
	 * @return the store.
	 */
	IMultiVersionStore getStore(int storeId);

	/**
	 * Returns a Store from its name.
	 *
	 * @param storeName the name of the store.
	 * @return the store.
	 */
	IMultiVersionStore getStore(String storeName);

	/** @return metadata for this schema */
	default IDatastoreSchemaMetadata getMetadata() {
		// By default the metadata is taken from the query metadata, so both describe the same
		// schema unless an implementation overrides this.
		return getQueryMetadata().getMetadata();
	}

	/** @return metadata for querying this schema */
	IDatastoreSchemaQueryMetadata getQueryMetadata();

	/**
	 * Narrowed to the internal schema version type.
	 */
	@Override
	IInternalDatastoreSchemaVersion getMostRecentVersion();

	/** @return all the branches that can be used to checkout this schema */
	Set<String> getBranches();

	/**
	 * Gets the internal representation of the branch HEAD.
	 *
	 * @param branchName the name of the branch to look for
	 * @return the <b>internal</b> representation of the branch HEAD
	 * @throws UnknownBranchException if the branch does not exist
	 */
	IInternalDatastoreSchemaVersion getHead(String branchName) throws UnknownBranchException;

	/** @return the head of each branch */
	Map<String, ? extends IHeadInfo<? extends IInternalDatastoreSchemaVersion>> getHeadInfos();

	/**
	 * Gets the {@link IDatastoreSchemaVersion} with the given {@code epochId}.
	 *
	 * @param epochId the {@link IEpoch#getEpochId() id} of the version to retrieve
	 * @return the version
	 * @throws UnknownEpochException if the version does not exist
	 */
	IInternalDatastoreSchemaVersion getVersion(final long epochId) throws UnknownEpochException;

	IDictionaryManager getDictionaryManager();

	/** @return the epoch manager of this schema */
	IAdvancedEpochManager getEpochManager();

	/** @return the epoch creator for this schema */
	IEpochCreator getEpochCreator();

	/** @return the version history of this schema */
	IVersionHistory<? extends IInternalDatastoreSchemaVersion> getVersionHistory();

	/**
	 * Prepares a pending transaction regarding the stores with the given ids.
	 *
	 * @param storeIds the ids of the stores the transaction is operating on
	 */
	void prepareCommit(final int[] storeIds);

	/**
	 * Commits a pending transaction in the store(s) in a specific epoch.
	 * The last created version is returned.
	 *
	 * @param storeIds the id of the stores to modify
	 * @param epoch    the epoch to use for the transaction
	 * @return the new created version
	 */
	IInternalDatastoreSchemaVersion commit(final IEpoch epoch, final int[] storeIds);

	/**
	 * Rolls back a pending transaction by discarding all the changes that have been made in this transaction, for the stores with the
	 * given ids.
	 *
	 * @param storeIds the ids of the store to roll back
	 */
	void rollback(final int[] storeIds);

	/**
	 * Updates a query from a procedure inside a transaction.
	 *
	 * @param storeId   id of the store the query is related to
	 * @param query     query to update
	 * @param procedure update procedure to apply
	 * @param storeIds  the ids of the stores the transaction is operating on
	 */
	void updateWhere(
			final int storeId,
			final ICompiledQuery query,
			final ITransactionManager.IUpdateWhereProcedure procedure,
			final int[] storeIds);

	/**
	 * Adds a trigger that will be called when an update operation associated with a transaction is about to be committed.
	 *
	 * @param triggerName the name of the trigger to register
	 * @param storeId the id of the store to listen to
	 * @param selection the selection the trigger will be called on
	 * @param condition the condition of the trigger operation to register
	 * @param procedure the procedure that will be called
	 * @throws DatastoreTransactionException if the trigger cannot be registered
	 */
	void registerCommitTimeUpdateWhereTrigger(
			final String triggerName,
			final int storeId,
			final ISelection selection,
			final ICondition condition,
			final ITransactionManager.IUpdateWhereProcedure procedure)
			throws DatastoreTransactionException;

	/**
	 * Adds a trigger that will be called when an update operation associated with a transaction is applied at insertion time.
	 *
	 * @param triggerName the name of the trigger to register
	 * @param storeId the id of the store to listen to
	 * @param selection the selection the trigger will be called on
	 * @param condition the condition of the trigger operation to register
	 * @param procedure the procedure that will be called
	 * @throws DatastoreTransactionException if the trigger cannot be registered
	 */
	void registerInsertionTimeUpdateWhereTrigger(
			final String triggerName,
			final int storeId,
			final ISelection selection,
			final ICondition condition,
			final ITransactionManager.IUpdateWhereProcedure procedure)
			throws DatastoreTransactionException;

	/**
	 * Removes an update trigger with the given name on the given store.
	 *
	 * @throws DatastoreTransactionException if the trigger cannot be unregistered
	 */
	void unregisterUpdateWhereTrigger(final int storeId, final String triggerName, final boolean isCommitTime)
			throws DatastoreTransactionException;

	/**
	 * Reverts the schema to the specified version.
	 *
	 * @param version the data version to whom we target to go back
	 */
	void revertToVersion(final IDatastoreSchemaVersion version);

	/**
	 * Flushes the transactions of the specified stores.
	 *
	 * @param storeIds the ids of the stores to flush
	 */
	void flushStoresTransactions(final int[] storeIds);

	/**
	 * @return the graph of stores handled by the schema.
	 */
	IDirectedMultiGraph<String, IMultiVersionStore, IReferenceMetadata> getStoreGraph();

	/**
	 * Gets the global dictionaries for this schema.
	 *
	 * @return the global dictionaries manager.
	 */
	ISchemaDictionaryProvider getDictionaries();

	/**
	 * Sets up the store for a transaction.
	 *
	 * @param storeIds the ids of the store(s) the transaction is operating on
	 */
	void setUpTransactionContext(final int[] storeIds);

	/**
	 * Tears down the store after a transaction.
	 *
	 * @param storeIds the ids of the store(s) the transaction is operating on
	 */
	void tearDownTransactionContext(final int[] storeIds);

	/**
	 * Forbids continuous queries on all the stores of the schema.
	 */
	void throwOnContinuousSelections();
	
	/**
	 * Returns a set of the names of all stores in this schema for the given store ids.
	 * <p>
	 * The resulting Set is a {@link HashSet} and so iterating on it has an undetermined order.
	 *
	 * @param storeIds the ids of the store(s) to get name for
	 * @return The Set of store name
	 */
	default Set<String> getStoreNames(final int[] storeIds) {
		// Duplicate ids, or ids resolving to the same name, collapse to one entry, so the set can
		// be smaller than storeIds. An empty array gives an empty set, and a null array throws
		// NullPointerException.
		final Set<String> storeNames = new HashSet<>();
		for (final int storeId : storeIds) {
			// Each id must name a store of this schema. getStore(int) decides what happens
			// otherwise.
			storeNames.add(getStore(storeId).getMetadata().getName());
		}
		return storeNames;
	}

	/**
	 * Returns an array of store ids for the given store names.
	 *
	 * @param storeNames the names of the store(s) to get id for
	 *
	 * @return the array of store ids
	 */
	default int[] getStoreIds(Collection<String> storeNames) {
		// One slot per name, duplicates included, so the same id can appear twice in the result.
		final int[] storeIds = new int[storeNames.size()];
		int i = 0;
		for (String storeName : storeNames) {
			// An unknown name throws IllegalArgumentException and a null name throws
			// NullPointerException, per IDatastoreSchemaMetadata.getStoreId.
			storeIds[i++] = getMetadata().getStoreId(storeName);
		}
		// Sorted ascending so the same names give the same array whatever the collection's
		// iteration order. Names mapping to 4, 1, 3 give [1, 3, 4].
		Arrays.sort(storeIds);
		return storeIds;
	}

	/**
	 * Returns the current schema version number
	 * @return the current schema version number
	 */
	int getSchemaVersion();
	
	/**
	 * No-op by default. Implementations with something to release override it.
	 */
	default void close() {
		// empty default implementation as a convenience.
	}
}
