package com.ixdaro.database.datastore.private_;

import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.private_.impl.StorePartitionBase;
import com.ixdaro.database.datastore.private_.reference.IMultiVersionConcreteReference;
import com.ixdaro.tech.chunks.internal.pool.IMixedWorkloadPool;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.ICompressibleMultiVersion;
import com.ixdaro.tech.mvcc.internal.IDroppableComponent;
import com.ixdaro.tech.mvcc.internal.ITransactionalMultiVersion;

import java.util.List;

/**
 * Interface for dealing with the internals of a store's partition.
 * <p>
 * It contains internal columns and indices, along with the reference to other data on other stores.
 *
 */
public interface IMultiVersionStorePartition
		extends
			ITransactionalMultiVersion,
			ICompressibleMultiVersion,
			IDroppableComponent {

	/**
	 * The transactional accessors are narrowed to the partition transaction type.
	 */
	@Override
	IStorePartitionTransaction getTransaction();

	@Override
	IStorePartitionTransaction getOrCreateTransaction();

	/**
	 * The latest version is exposed as the internal partition version, while commit returns only
	 * the public IStorePartitionVersion.
	 */
	@Override
	IInternalStorePartitionVersion getMostRecentVersion();

	@Override
	public IStorePartitionVersion commit(final IEpoch epoch);

	/** @return the metadata linked to this store partition. */
	public IStoreMetadata getMetadata();

	/** @return the id of this partition. */
	public int getPartitionId();

	/** @return the content of the current partition. */
	public IStorePartitionContent getContent();


	/**
	 * Returns the concrete references.
	 *
	 * @return the concrete references
	 */
	public List<IMultiVersionConcreteReference> getConcreteReferences();


	/** @return the mixedWorkloadPool used by the store partition */
	public IMixedWorkloadPool getMixedWorkloadPool();


	/** Marks this store partition as discarded, releasing every instantiated object. */
	public Runnable destroy();

	/** @return a mutable base content linked to this store partition.  */
	public StorePartitionBase getBase();

	/**
	 * Setting and unsetting the context both declare IllegalStateException. getTransactionContext
	 * gives access to the context used to reach other stores.
	 */
	public void setTransactionContext(IDatastoreTransactionContext context) throws IllegalStateException;

	public IDatastoreTransactionContext getTransactionContext();

	/**
	 * This declares the same IllegalStateException as setTransactionContext, so setting and
	 * unsetting share one failure contract.
	 */
	public void unsetTransactionContext() throws IllegalStateException;

	/** Prevents any new transaction, edition, compression or any other permanent change from happening on this component. */
	public void drop();

	/**
	 * Marks the initial transaction of this partition as impossible.
	 */
	public void markInitialTransactionAsImpossible();

	/** @return whether the initial transaction of this partition is still possible. */
	public boolean isInitialTransactionPossible();
}
