package com.ixdaro.database.datastore.private_;

import com.ixdaro.database.datastore.api.transaction.DatastoreTransactionException;
import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.tech.chunks.internal.memory.ICompressible;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.ITransactionalMultiVersion;

import java.util.List;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.locks.Lock;

/**
 * Top level component of the datastore that allows to use a transactional paradigm but in a MultiVersion environment.
 *
 */
public interface IMultiVersionStore extends ITransactionalMultiVersion, ICompressible {

	/** @return the metadata linked to this store */
	public IStoreMetadata getMetadata();

    Lock getPartitionLock();

	/**
	 * Like the transaction accessors and commit below, this narrows the multi-version return types
	 * to the store-specific internal and transaction types.
	 */
	@Override
    IInternalStoreVersion getMostRecentVersion();

	/**
	 * Setting and unsetting the transaction context both declare IllegalStateException as part of
	 * their contract.
	 */
	public void setTransactionContext(IDatastoreTransactionContext context) throws IllegalStateException;

	public void unsetTransactionContext() throws IllegalStateException;

	public IDatastoreTransactionContext getTransactionContext();

	@Override
	IInternalStoreVersion commit(final IEpoch epoch);

	/**
	 * Unlike commit, this variant returns nothing and is handed a CountedCompleter together with
	 * the epoch.
	 */
	void asyncCommit(final CountedCompleter<?> completer, final IEpoch epoch);

	@Override
	IStoreTransaction getTransaction();

	@Override
	IStoreTransaction getOrCreateTransaction();

	public void destroy();

	/** @return the immutable base of this component. */
	public IStoreBase getBase();

    /**
     * @return the update_for_where informations that have been registered in this store and match the creation of an update_for_where to monitor the store at each commit.
     */
    public List<IUpdateWhereInfo> getRegisteredTriggeredCommitTimeUpdateWhereInfos();

    /**
     * @return the update_for_where informations that have been registered in this store and match the creation of an update_for_where to monitor the store at each data insertion.
     */
    public List<IInsertionTimeUpdateWhereInfo> getRegisteredTriggeredInsertionTimeUpdateWhereInfos();

	public void markInitialTransactionAsImpossible();

	public boolean isInitialTransactionPossible();

	/**
	 * Registering either kind of trigger can fail with a DatastoreTransactionException.
	 */
	public void registerCommitTimeUpdateWhereTrigger(final IUpdateWhereInfo updateWhereInfo) throws DatastoreTransactionException;

	public void registerInsertionTimeUpdateWhereTrigger(final IInsertionTimeUpdateWhereInfo updateWhereInfo) throws DatastoreTransactionException;

	/**
	 * Triggers are removed by description plus the insertion-time flag, which selects between the
	 * commit-time list and the insertion-time list.
	 */
	public void unregisterUpdateWhereTrigger(
			final String description,
			final boolean isInsertionTime) throws DatastoreTransactionException;
}
