/*
 * Manages a store's versions over a StoreBase that holds its metadata, partitions and update-where
 * triggers. A transaction context must be set before any transaction starts, and it is passed on
 * to every existing partition; unsetting it passes the removal on the same way. Each transaction
 * gets the base, the context and one partition lock shared by all of them. When a transaction
 * prepares its commit, its base becomes current, and createVersion snapshots the most recent
 * version of each partition the transaction holds. commitNewLatest installs a version from
 * outside, passes each partition its own version, and fails if the store name or the set of
 * partition ids changed. Static partition actions commit, destroy or flush partitions when
 * StoreBase runs them.
 */
package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.datastore.api.transaction.DatastoreTransactionException;
import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.internal.IStoreVersion;
import com.ixdaro.database.datastore.private_.IDatastoreTransactionContext;
import com.ixdaro.database.datastore.private_.IInsertionTimeUpdateWhereInfo;
import com.ixdaro.database.datastore.private_.IInternalStorePartitionVersion;
import com.ixdaro.database.datastore.private_.IMultiVersionStore;
import com.ixdaro.database.datastore.private_.IMultiVersionStorePartition;
import com.ixdaro.database.datastore.private_.IStorePartitionTransaction;
import com.ixdaro.database.datastore.private_.IUpdateWhereInfo;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.chunks.internal.pool.impl.ATasksPerNumaNode;
import com.ixdaro.tech.concurrency.internal.impl.CompletionSync;
import com.ixdaro.tech.concurrency.internal.lock.NonReentrantLock;
import com.ixdaro.tech.core.internal.util.ToStringBuilder;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.ICompressibleMultiVersion;
import com.ixdaro.tech.mvcc.internal.impl.AAsyncTransactionalMultiVersion;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Implementation of the {@link IMultiVersionStore} interface.
 *
 */
public class MultiVersionStore
		extends
			AAsyncTransactionalMultiVersion<StoreBase, StoreTransaction, StoreVersion>
		implements
			IMultiVersionStore,
			ICompressibleMultiVersion {

	/** The transaction context if this store is open for transaction. */
	protected volatile IDatastoreTransactionContext transactionContext;

	/** Lock on the partitions, handed to the transactions of this store. */
	protected final Lock partitionLock = new NonReentrantLock();

	/**
	 * Constructor.
	 *
	 * @param metadata the metadata of this store
	 * @param sc the store internals, not {@code null}
	 */
	public MultiVersionStore(IStoreMetadata metadata, StoreInternals sc) {
		// A fresh StoreBase is built from the metadata and internals.
		this(new StoreBase(metadata, sc));
	}

	public MultiVersionStore(StoreBase base) {
		super(base);
	}

	@Override
	public IStoreMetadata getMetadata() {
		return base.getMetadata();
	}

	@Override
	public IDatastoreTransactionContext getTransactionContext() {
		return this.transactionContext;
	}

	@Override
	public Lock getPartitionLock() {
		return this.partitionLock;
	}

	@Override
	public void setTransactionContext(IDatastoreTransactionContext transactionContext) {
		// A context can be set only while no transaction is open and no context is set; an
		// existing context is checked first, so it gets its own error message even when a
		// transaction is also open.
		if (this.getTransaction() == null && this.transactionContext == null) {
			this.transactionContext = transactionContext;

			// Notify partitions that a transactionContext has been set
			for (int pId = 0; pId <= this.base.getMaxPartitionId(); pId++) {
				IMultiVersionStorePartition partition = this.base.getPartition(pId);
				if (partition != null) {
					partition.setTransactionContext(transactionContext);
				}
			}
		} else if (this.transactionContext != null) {
			throw new IllegalStateException("Cannot replace an existing transaction context: "
					+ this.getMetadata().getName());
		} else {
			throw new IllegalStateException("Cannot set a transaction context once the transaction started: "
					+ this.getMetadata().getName());
		}
	}

	@Override
	public void unsetTransactionContext() throws IllegalStateException {
		// Unsetting without a context throws, so each unset must follow a matching set.
		if (this.transactionContext != null) {
			this.transactionContext = null;

			// Notify partitions that the transactionContext has been unset
			for (int pId = 0; pId <= this.base.getMaxPartitionId(); pId++) {
				IMultiVersionStorePartition partition = this.base.getPartition(pId);
				if (partition != null) {
					partition.unsetTransactionContext();
				}
			}
		} else {
			throw new IllegalStateException("No context defined for " + this);
		}
	}

	@Override
	public ATasksPerNumaNode compress(boolean destroy) {
		return this.base.compress(destroy);
	}

	@Override
	protected StoreTransaction createNewTransaction() {
		// Every transaction gets the same partitionLock instance, so they all lock the partitions
		// on one lock.
		return new StoreTransaction(this.base, this.transactionContext, this.partitionLock);
	}

	@Override
	protected void afterTransactionPrepareCommit(StoreTransaction transaction, IEpoch txEpoch) {
		super.afterTransactionPrepareCommit(transaction, txEpoch);
		StoreBase newBase = transaction.base;
		// The base is swapped only when the transaction ended up with a different base object.
		if (this.base != newBase) {
			this.base = newBase;
		}
	}

	@Override
	protected StoreVersion createVersion(IEpoch epoch, StoreTransaction tx) {
		// Epoch 0 is the initial empty version: it has no transaction and no partition versions.
		if (epoch.getId() == 0) {
			// ignore the transaction: this is initial empty version
			assert null == tx : this.base.getMetadata().getName();
			return new StoreVersion(epoch, this.base, new IInternalStorePartitionVersion[0]);
		}

		MultiVersionStorePartition[] partitions = tx.partitions;
		int maxPartitionIdInTx = tx.getMaxPartitionId();
		// The array is sized to the maximum id plus one, so each partition's slot index equals its
		// id: a maximum id of 2 gives 3 slots, and slots for absent partitions stay null.
		IInternalStorePartitionVersion[] partitionVersions = new IInternalStorePartitionVersion[maxPartitionIdInTx + 1];

		for (int pId = 0; pId <= maxPartitionIdInTx; pId++) {
			MultiVersionStorePartition p = partitions[pId];
			if (p != null) {
				partitionVersions[pId] = p.getMostRecentVersion();
			}
		}

		return new StoreVersion(epoch, this.base, partitionVersions);
	}

	@Override
	public void destroy() {
		// Destroy partitions
		final CompletionSync sync = new CompletionSync();
		// The destroy action is submitted for each partition under one sync, which is then
		// invoked.
		this.base.submitForEachPartition(sync, DESTROY_PARTITION_ACTION);
		sync.invoke();
	}

	public void commitNewLatest(IStoreVersion newLatest) {
		StoreVersion newVersion = (StoreVersion) newLatest;
		StoreBase oldBase = this.base;
		// The base is replaced before the loop below, so partitions are taken from the new base.
		this.base = newVersion.getBase();
		this.setLatest(newVersion);

		// Propagate the change to the partitions.
		for (MultiVersionStorePartition p : this.base.partitions) {
			if (p != null) {
				// Each partition gets the version stored under its own id in the new store
				// version.
				p.commitNewLatest(newVersion.getPartition(p.getPartitionId()));
			}
		}
		// The checks run only when the base object changed, and a failure throws after the new
		// latest has already been set.
		if (oldBase != base) {
			checkConsistencyAfterChanges(oldBase, base);
		}
	}

	private void checkConsistencyAfterChanges(StoreBase oldBase, StoreBase base) {
		checkNameAfterChanges(oldBase, base);
		checkPartitionsAfterChanges(oldBase, base);
	}

	private void checkNameAfterChanges(StoreBase oldBase, StoreBase newBase) {
		final String oldName = oldBase.getMetadata().getName();
		final String newName = newBase.getMetadata().getName();
		if (!Objects.equals(oldName, newName)) {
			throw new IllegalStateException("Store name has changed: " + oldName + " -> " + newName);
		}
	}

	private void checkPartitionsAfterChanges(StoreBase oldBase, StoreBase newBase) {
		// Only non-null partitions count, and the id sets must match exactly: going from {0, 1} to
		// {0, 2} throws.
		final Set<Integer> oldPartitions = Stream.of(oldBase.partitions)
				.filter(Objects::nonNull)
				.map(MultiVersionStorePartition::getPartitionId)
				.collect(Collectors.toSet());
		final Set<Integer> newPartitions = Stream.of(newBase.partitions)
				.filter(Objects::nonNull)
				.map(MultiVersionStorePartition::getPartitionId)
				.collect(Collectors.toSet());
		if (!oldPartitions.equals(newPartitions)) {
			throw new IllegalStateException(String.format("Missing partitions for %s: %s -> %s",
					oldBase.getMetadata().getName(),
					oldPartitions,
					newPartitions));
		}
	}

	/**
	 * Partition action that commits the partition at a given epoch.
	 */
	protected static class CommitPartitionAction implements StoreBase.IPartitionAction {

		/** The epoch of the version to commit. */
		protected final IEpoch epoch;

		/**
		 * Constructor.
		 *
		 * @param epoch the epoch to commit, not {@code null}
		 */
		protected CommitPartitionAction(IEpoch epoch) {
			super();
			this.epoch = epoch;
		}

		@Override
		public void run(CountedCompleter<?> task, MultiVersionStorePartition partition) {
			partition.commit(this.epoch);
		}

	}

	/**
	 * Partition action that destroys the given partition.
	 */
	protected static class DestroyPartitionAction implements StoreBase.IPartitionAction {

		@Override
		public void run(CountedCompleter<?> task, MultiVersionStorePartition target) {
			// The partition's destroy returns a Runnable, which is handed to the active collector
			// instead of being run here.
			ActiveCollector.INSTANCE.register(target.destroy());
		}

	}

	/** The action to destroy a partition. */
	protected static final StoreBase.IPartitionAction DESTROY_PARTITION_ACTION =
			new DestroyPartitionAction();

	/** The action to flush the transaction of a partition, if any, without blocking. */
	protected static final StoreBase.IPartitionAction FLUSH_PARTITION_ACTION_NON_BLOCKING =
			(pCountedCompleter, partition) -> {
				IStorePartitionTransaction partitionTransaction = partition.getTransaction();
				// Partitions with no open transaction are skipped, and the flush is tied to the
				// given completer.
				if (null != partitionTransaction) {
					partitionTransaction.flushPartitionNonBlocking(pCountedCompleter);
				}
			};

	@Override
	public void registerCommitTimeUpdateWhereTrigger(IUpdateWhereInfo triggerInfo)
			throws DatastoreTransactionException {
		// Triggers are registered on the current base, not on this object.
		this.base.registerCommitTimeUpdateWhereTrigger(triggerInfo);
	}

	@Override
	public void registerInsertionTimeUpdateWhereTrigger(IInsertionTimeUpdateWhereInfo triggerInfo)
			throws DatastoreTransactionException {
		this.base.registerInsertionTimeUpdateWhereTrigger(triggerInfo);
	}

	@Override
	public void unregisterUpdateWhereTrigger(String name, boolean insertionTimeTrigger)
			throws DatastoreTransactionException {
		this.base.unregisterUpdateWhereTrigger(name, insertionTimeTrigger);
	}

	@Override
	public List<IUpdateWhereInfo> getRegisteredTriggeredCommitTimeUpdateWhereInfos() {
		return this.base.getCommitTimeUpdateWhereTriggers();
	}

	@Override
	public List<IInsertionTimeUpdateWhereInfo> getRegisteredTriggeredInsertionTimeUpdateWhereInfos() {
		return this.base.getInsertionTimeUpdateWhereTriggers();
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this).append("metadata", this.getMetadata()).toString();
	}

	@Override
	public void markInitialTransactionAsImpossible() {
		this.base.markInitialTransactionAsImpossible();
	}
	
	@Override
	public boolean isInitialTransactionPossible() {
		return this.base.isInitialTransactionPossible();
	}

}
